<#escape x as x?html>
<html>
<head><meta charset="UTF-8"><title>OCD: anomalies</title></head>
<body>
<h1>Anomalies</h1>
<p>${anomalies?size} anomalies</p>
<#list anomalies as anomaly>
<#if anomaly_index &gt;= output_limit><p>... ${anomalies?size - output_limit} more</p><#break></#if>
<#assign schema = anomaly.patternSchema>
<h2>${anomaly.time?datetime}</h2>
<p>Pattern <b>${schema.pattern}</b>: ${schema.letter0} = ${schema.assignment0}, ${schema.letter1} = ${schema.assignment1}</p>
<p>Status ${schema.state.status} (sat ${schema.state.sat}, fail ${schema.state.fail})</p>
<p>Instance ${anomaly.instance.state}:</p>
<pre>
<#list anomaly.instance.trace as line>${line}
</#list></pre>
<#if anomaly.extendedInfo??>
<p>Failing event: ${anomaly.extendedInfo.failingEvent}</p>
<p>Window:</p>
<pre>
<#list anomaly.extendedInfo.windowContents as event><#if event_index &gt;= output_limit><#break></#if>${event}
</#list></pre>
</#if>
</#list>
<p><a href="/">back</a></p>
</body>
</html>
</#escape>
