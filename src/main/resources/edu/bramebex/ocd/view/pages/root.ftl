<html>
<head><meta charset="UTF-8"><title>OCD</title></head>
<body>
<h1>OCD</h1>
<ul>
  <li><a href="anomalies">Anomalies</a></li>
  <li><a href="specs">Specifications</a></li>
  <li><a href="control">Control</a></li>
</ul>
</body>
</html>
