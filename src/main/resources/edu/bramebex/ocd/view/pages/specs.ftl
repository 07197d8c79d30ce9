<#escape x as x?html>
<html>
<head><meta charset="UTF-8"><title>OCD: specifications</title></head>
<body>
<h1>Specifications</h1>
<p>${seenSchemata} event pairs seen; patterns: ${patterns_enforcing} enforcing, ${patterns_learning} learning,
${patterns_dead} dead, ${patterns_total} in all.</p>
<#list liveSchemata as schema>
<#if schema_index &gt;= output_limit><p>... ${liveSchemata?size - output_limit} more</p><#break></#if>
<h2>${schema.event0} / ${schema.event1}</h2>
<table border="1">
<tr><th>pattern</th><th>assignment</th><th>status</th><th>sat</th><th>fail</th><th>active instances</th></tr>
<#list schema.patternSchemata as ps>
<tr><td>${ps.pattern}</td><td>${ps.letter0} = ${ps.assignment0}, ${ps.letter1} = ${ps.assignment1}</td>
<td>${ps.state.status}</td><td>${ps.state.sat}</td><td>${ps.state.fail}</td><td>${ps.activeInstances}</td></tr>
</#list>
</table>
</#list>
<p><a href="/">back</a></p>
</body>
</html>
</#escape>
