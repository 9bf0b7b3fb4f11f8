<meta charset="utf-8">
<style>table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px 8px}</style>
<script>
// 本模块接口的根路径，如 /ms/activiti/
var base = location.pathname.replace(/\/activiti\/.*$/, '/activiti/');
function get(url) {
    return fetch(url).then(function (r) { return r.json(); });
}
// body 为字符串时按表单提交，否则按 json 提交
function post(url, body) {
    var form = typeof body == 'string';
    return fetch(url, {method: 'POST', body: form ? body : JSON.stringify(body),
        headers: {'Content-Type': form ? 'application/x-www-form-urlencoded' : 'application/json'}})
        .then(function (r) { return r.json(); });
}
function show(res) {
    alert(res.result ? '操作成功' + (typeof res.data == 'string' ? '：' + res.data : '') : (res.msg || '操作失败'));
    return res;
}
// cols 为 [字段, 标题]，links(row) 返回操作列的 html
function table(id, rows, cols, links) {
    var html = '<tr>' + cols.map(function (c) { return '<th>' + c[1] + '</th>'; }).join('') + '<th>操作</th></tr>';
    rows.forEach(function (row) {
        html += '<tr>' + cols.map(function (c) { return '<td>' + (row[c[0]] == null ? '' : row[c[0]]) + '</td>'; }).join('')
            + '<td>' + (links ? links(row) : '') + '</td></tr>';
    });
    document.getElementById(id).innerHTML = html;
}
function param(name) {
    return new URLSearchParams(location.search).get(name) || '';
}
// 表单中各字段的值
function values(form) {
    var data = {};
    Array.prototype.forEach.call(form.querySelectorAll('[name]'), function (el) {
        data[el.name] = el.type == 'number' ? Number(el.value) : el.value;
    });
    return data;
}
function fill(form, data) {
    Object.keys(data).forEach(function (k) {
        var el = form.querySelector('[name="' + k + '"]');
        if (el) el.value = data[k];
    });
}
</script>
