#!/usr/bin/env python3
"""Stand-in for the database service, another program of the system: keeps its tables in memory.

Serves command/database/insert, delete, update and query. Usage: python3 stubs/database_service.py PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

tables = {}


def matches(row, values):
    return all(row.get(name) == value for name, value in values.items())


def insert(rows, request):
    rows.append(dict(request["values"]))


def delete(rows, request):
    rows[:] = [row for row in rows if not matches(row, request["values"])]


def update(rows, request):
    for row in rows:
        if matches(row, request["oldRow"]):
            row.update(request["newRow"])


COMMANDS = {"/command/database/insert": insert, "/command/database/delete": delete,
            "/command/database/update": update}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def change(self):
        command = COMMANDS.get(urlparse(self.path).path)
        if command is None:
            return self.answer(404, {"error": "no such command"})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            command(tables.setdefault(request["table"], []), request)
        except (ValueError, KeyError, TypeError, AttributeError) as error:
            return self.answer(400, {"error": f"invalid request: {error!r}"})
        self.answer(200, {})

    do_PUT = do_POST = change

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/command/database/query":
            return self.answer(404, {"error": "no such command"})
        table = parse_qs(url.query).get("table", [""])[0]
        self.answer(200, [{"table": table, "entries": tables.get(table, [])}])


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
