<#escape x as x?html>
<html>
<head><meta charset="UTF-8"><title>OCD: control</title></head>
<body>
<h1>Control</h1>
<form method="post" action="/reset">
<table>
<#list mutableOptions as option>
<tr><td>${option.name}</td><td><input type="text" name="${option.name}" value="${option.value}"></td></tr>
</#list>
</table>
<input type="submit" value="Reset">
</form>
<h2>Tracing options</h2>
<table>
<#list immutableOptions as option>
<tr><td>${option.name}</td><td>${option.value}</td></tr>
</#list>
</table>
<p><a href="/">back</a></p>
</body>
</html>
</#escape>
