<!DOCTYPE html>
<html>
<head><title>流程模型</title><#include "/activiti/common.ftl"></head>
<body>
<h3>流程模型 <a href="form">新增</a> <a href="../designer/index">流程设计</a></h3>
<table id="list"></table>
<h3>导入模型</h3>
<form id="import">
    <select name="pdType"><option value="new">新建业务表</option><option value="">已有业务表</option></select>
    已有业务表 <input name="pdTable"><br>
    <textarea name="pdJson" rows="8" cols="100" placeholder="模型json"></textarea><br>
    <button type="button" onclick="post('importJson', new URLSearchParams(new FormData(this.form)).toString()).then(show).then(load)">导入</button>
</form>
<script>
function load() {
    get('list?pageSize=100').then(function (res) {
        table('list', res.data.rows, [['id', '编号'], ['pdName', '模型名称'], ['pdTable', '业务表'], ['pdType', '类型'], ['processDefinitionKey', '流程key']],
            function (row) {
                return '<a href="form?id=' + row.id + '">编辑</a> <a href="../workflow/process?id=' + row.id + '">审批</a> '
                    + '<a href="#" onclick="post(\'delete\', [{id: \'' + row.id + '\'}]).then(show).then(load)">删除</a>';
            });
    });
}
load();
</script>
</body>
</html>
