<!DOCTYPE html>
<html>
<head><title>发起审批</title><#include "/activiti/common.ftl"></head>
<body>
<form id="form">${template.form}</form>
<p>审批人（用户编号）</p>
<div id="users"></div>
<button type="button" onclick="users()">选择审批人</button>
<button type="button" onclick="apply()">提交审批</button>
<script>
var form = document.getElementById('form');
fill(form, {${template.data} });
// 按表单数据求流程经过的审批节点，每个节点填一个审批人
function users() {
    var data = values(form);
    data.processDefinitionKey = '${processDefinitionKey}';
    post(base + 'processModel/getUserTasks', data).then(function (res) {
        document.getElementById('users').innerHTML = res.data.map(function (node) {
            return '<label>' + node.name + ' <input name="' + node.id + 'UserId"></label><br>';
        }).join('');
    });
}
function apply() {
    var data = values(form);
    Array.prototype.forEach.call(document.querySelectorAll('#users input'), function (el) { data[el.name] = el.value; });
    data.__processDefinitionKey = '${processDefinitionKey}';
    <#if id??>data.id = '${id?c}';</#if>
    post(base + 'workflow/apply', data).then(show);
}
</script>
</body>
</html>
