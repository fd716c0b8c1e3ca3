"""TaxDesk's ledger: opens the encrypted books through CipherBridge and serves them as plain HTML,
with no scripts, on 127.0.0.1 for the app's WebView."""
import csv
import datetime
import html
import io
import json
import math
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

from java import jclass

CipherBridge = jclass("net.altania.taxdesk.CipherBridge")

EXPORT_NAME = "taxdesk-ledger.csv"

PAGE = """<!DOCTYPE html>
<html lang="zh-CN"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>账本</title></head><body>
<h1>账本</h1>
%s
<table border="1" cellpadding="4">
<tr><th>日期</th><th>摘要</th><th>金额</th></tr>
%s
<tr><th colspan="2">合计</th><th>%s</th></tr>
</table>
<h2>记一笔</h2>
<form method="post" action="/add">
<p><label>日期 <input type="date" name="day"></label></p>
<p><label>摘要 <input name="note"></label></p>
<p><label>金额 <input name="amount" inputmode="decimal"></label></p>
<p><button type="submit">保存</button></p>
</form>
<p><a href="/export.csv">导出 CSV</a></p>
</body></html>
"""

_server = None
_handle = None


def _sql(query, *args):
    """Runs one statement through CipherBridge.exec, integers and text bound as typed parameters."""
    params = [{"t": "i", "v": a} if isinstance(a, int) else {"t": "s", "v": a} for a in args]
    return json.loads(CipherBridge.exec(_handle, query, json.dumps(params)))


def _entries():
    return _sql("SELECT day, note, cents FROM entries ORDER BY day, id")["rows"]


def _money(cents):
    return "%.2f" % (cents / 100)


def start(root, password, creating):
    """Opens (when creating, creates) <root>/app.db and serves it; answers "ok <port>" or "err <message>"."""
    global _server, _handle
    stop()
    try:
        _handle = CipherBridge.openPassphrase(root + "/app.db", password)
        if creating:
            _sql("CREATE TABLE IF NOT EXISTS entries (id INTEGER PRIMARY KEY, day TEXT NOT NULL, "
                 "note TEXT NOT NULL, cents INTEGER NOT NULL)")
    except Exception as e:
        stop()
        return "err " + e.getMessage()
    _server = ThreadingHTTPServer(("127.0.0.1", 0), _Ledger)
    threading.Thread(target=_server.serve_forever, name="taxdesk-ledger", daemon=True).start()
    return "ok %d" % _server.server_address[1]


def stop():
    """Stops the server and closes the database."""
    global _server, _handle
    if _server is not None:
        _server.shutdown()
        _server.server_close()
        _server = None
    if _handle is not None:
        CipherBridge.close(_handle)
        _handle = None


class _Ledger(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/":
            self._page()
        elif self.path == "/export.csv":
            out = io.StringIO()
            writer = csv.writer(out)
            writer.writerow(["日期", "摘要", "金额"])
            for day, note, cents in _entries():
                writer.writerow([day, note, _money(cents)])
            self._send(200, out.getvalue(), "text/csv; charset=utf-8",
                       'attachment; filename="%s"' % EXPORT_NAME)
        else:
            self._send(404, "没有这个页面", "text/plain; charset=utf-8")

    def do_POST(self):
        if self.path != "/add":
            return self._send(404, "没有这个页面", "text/plain; charset=utf-8")
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        field = lambda name: form.get(name, [""])[0].strip()
        try:
            amount = float(field("amount"))
        except ValueError:
            amount = math.nan
        if not field("note"):
            return self._page("摘要不能为空", 400)
        if not math.isfinite(amount):
            return self._page("金额必须是数字", 400)
        day = field("day") or datetime.date.today().isoformat()
        _sql("INSERT INTO entries (day, note, cents) VALUES (?, ?, ?)", day, field("note"), round(amount * 100))
        self.send_response(303)
        self.send_header("Location", "/")
        self.send_header("Content-Length", "0")
        self.end_headers()

    def _page(self, error="", status=200):
        rows = _entries()
        body = "\n".join("<tr><td>%s</td><td>%s</td><td>%s</td></tr>" % (html.escape(day), html.escape(note), _money(cents))
                         for day, note, cents in rows)
        message = '<p role="alert"><strong>%s</strong></p>' % html.escape(error) if error else ""
        self._send(status, PAGE % (message, body, _money(sum(row[2] for row in rows))), "text/html; charset=utf-8")

    def _send(self, status, text, content_type, disposition=None):
        data = text.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        if disposition:
            self.send_header("Content-Disposition", disposition)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
