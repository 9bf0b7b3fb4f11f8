<!DOCTYPE html>
<html>
<head><title>审批</title><#include "/activiti/common.ftl"></head>
<body>
<form id="form">${template.form}</form>
<p>审批意见<br><textarea id="comment" rows="3" cols="60"></textarea></p>
<button type="button" onclick="complete(true)">同意</button>
<button type="button" onclick="complete(false)">驳回</button>
<a href="history?procInsId=" onclick="this.href += param('procInsId')">审批记录</a>
<script>
var form = document.getElementById('form');
var data = {${template.data} };
fill(form, data);
// flag 为 false 时驳回，结束流程
function complete(flag) {
    var request = Object.assign(data, values(form));
    request.__taskId = param('taskId');
    request.__procInsId = param('procInsId');
    request.__comment = document.getElementById('comment').value;
    request.__flag = flag;
    post('completeTask', request).then(show).then(function (res) { if (res.result) location.href = 'todo'; });
}
</script>
</body>
</html>
