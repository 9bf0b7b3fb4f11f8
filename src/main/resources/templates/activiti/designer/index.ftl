<!DOCTYPE html>
<html>
<head><title>流程设计</title><#include "/activiti/common.ftl"></head>
<body>
<form>
    流程模型 <select name="id" onchange="load(this.value)"></select><br>
    设计器json（含 vars、conditionField）<br>
    <textarea name="pdTempConfig" rows="25" cols="120"></textarea><br>
    <button type="button" onclick="post('../processModel/update', new URLSearchParams(new FormData(this.form)).toString()).then(show)">保存</button>
    <button type="button" onclick="post('../processModel/deploy', 'id=' + this.form.id.value).then(show)">发布</button>
</form>
<script>
var form = document.forms[0];
function load(id) {
    get('../processModel/get?id=' + id).then(function (res) { form.pdTempConfig.value = res.data.pdTempConfig || ''; });
}
get('../processModel/list?pageSize=100').then(function (res) {
    form.id.innerHTML = res.data.rows.map(function (m) { return '<option value="' + m.id + '">' + m.pdName + '</option>'; }).join('');
    if (res.data.rows.length) load(form.id.value);
});
</script>
</body>
</html>
