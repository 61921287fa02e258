#!/usr/bin/env python3
"""Stand-in for the app's data server (the cloud it syncs its tables with), for running and
testing the app on this machine. Python 3 standard library only.

Serves each form as a JSON array of {_id, form, data} submissions from
<work>/[<instance>/]<form>[-<file-suffix>][-<datetime-selected>].json (the instance folder is used
only if it exists) and applies POST/PUT/DELETE/PATCH to those files. The licence form is refused.

  python3 stubs/dataserver.py [--port 8090] [--data SEED_DIR] [--work WORK_DIR]

The seed folder (default stubs/data) is copied into the work folder (default a temp dir, removed
on exit) unless the work folder already has files; only the work folder is ever written.
"""
import argparse, json, os, re, shutil, signal, sys, tempfile, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

LICENSE_FORM = "form-parcare-license-data"
NAME = re.compile(r"^[A-Za-z0-9_][A-Za-z0-9_.-]*$")
LOCK = threading.Lock()
WORK = "."


class Reply(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code, self.text = code, text


def table_path(headers, form):
    parts = [form] + [headers.get(h, "") for h in ("file-suffix", "datetime-selected")]
    for p in parts + [headers.get("instance-selected-label", "")]:
        if p and not NAME.match(p):
            raise Reply(400, "BadName " + p)
    base = os.path.join(WORK, headers.get("instance-selected-label", "") or ".")
    if not os.path.isdir(base):
        base = WORK
    return os.path.join(base, "-".join(p for p in parts if p) + ".json")


def version(path):
    return os.stat(path).st_mtime_ns // 1_000_000


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save(path, records):
    old = version(path) if os.path.exists(path) else 0
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        rows = ",\n".join(json.dumps(r, ensure_ascii=False, separators=(",", ":")) for r in records)
        f.write("[\n" + rows + "\n]\n" if records else "[]\n")
    os.replace(path + ".tmp", path)
    new = max(int(time.time() * 1000), old + 1)  # the version always moves on
    os.utime(path, ns=(new * 1_000_000, new * 1_000_000))
    return new


def text(v):
    return v if isinstance(v, str) else json.dumps(v)


def same(a, b):
    if a is None:
        return False
    if text(a) == text(b):
        return True
    try:
        return not isinstance(a, bool) and float(a) == float(b)
    except (TypeError, ValueError):
        return False


def get_path(data, name):
    for k in name.split("."):
        if not isinstance(data, dict):
            return None
        data = data.get(k)
    return data


def parent_of(data, name):
    keys = name.split(".")
    for k in keys[:-1]:
        if not isinstance(data.get(k), dict):
            data[k] = {}
        data = data[k]
    return data, keys[-1]


def matches(data, filters):
    # outer list: AND; inner list: OR of conditions; "values": OR of accepted values
    return all(any(any(same(get_path(data, c.get("fieldName", "")), v) for v in c.get("values", []))
                   for c in group) for group in filters)


def new_record(form, rid=None):
    rid = rid or uuid.uuid4().hex[:24]
    return {"_id": rid, "form": form, "data": {"_id": rid}}


def apply_patch(data, body):
    for name, inc in (body.get("doIncrement") or {}).items():
        d, k = parent_of(data, name)
        cur = d.get(k)
        if cur is None:
            d[k] = inc
        elif isinstance(cur, (int, float)) and not isinstance(cur, bool) and isinstance(inc, (int, float)):
            d[k] = cur + inc
    for name, val in (body.get("doChange") or {}).items():
        d, k = parent_of(data, name)
        d[k] = val
    for name, val in (body.get("doArrayAdd") or {}).items():
        d, k = parent_of(data, name)
        if isinstance(val, list) and d.get(k) is None:
            d[k] = list(val)
        elif isinstance(val, list) and isinstance(d[k], list):
            d[k].extend(val)


def patch(records, form, body, record_create):
    filters = body.get("filters") or []
    hits = [r for r in records if filters and isinstance(r.get("data"), dict) and matches(r["data"], filters)]
    if not filters and not record_create:
        hits = [r for r in records if isinstance(r.get("data"), dict)]
    created = 0
    if not hits and record_create:
        fixed = [(c.get("fieldName", ""), c["values"][0]) for g in filters for c in g
                 if len(g) == 1 and len(c.get("values") or []) == 1]
        rec = new_record(form, next((str(v) for k, v in fixed if k == "_id"), None))
        for k, v in fixed:
            d, key = parent_of(rec["data"], k)
            d[key] = v
        records.append(rec)
        hits, created = [rec], 1
    for r in hits:
        apply_patch(r["data"], body)
    return {"matched": len(hits) - created, "created": created}


class Handler(BaseHTTPRequestHandler):
    server_version = "dataserver"

    def log_request(self, code="-", size="-"):
        print(f"{self.command} {self.path} {code}", flush=True)

    def log_message(self, fmt, *args):
        pass

    def answer(self, code, body, ctype="text/plain", extra=None):
        raw = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(raw)

    def handle_any(self):
        try:
            url = urlsplit(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length).decode("utf-8") if length else ""
            parts = url.path.strip("/").split("/")
            if self.command == "GET" and parts == ["welcome"]:
                return self.answer(200, "Welcome SolrarenFormioServer [dataserver stand-in]")
            if len(parts) < 2 or parts[1] != "submission" or len(parts) > 3:
                raise Reply(404, "Not Found")
            form, rid = parts[0], (parts[2] if len(parts) == 3 else "")
            if form == LICENSE_FORM:
                raise Reply(403, "Forbidden: the licence form is not served by this stand-in")
            path = table_path(self.headers, form)
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            with LOCK:
                code, body, extra = self.dispatch(path, form, rid, raw, query)
            self.answer(code, body, "application/json" if not isinstance(body, str) else "text/plain", extra)
        except Reply as r:
            self.answer(r.code, r.text)
        except Exception as e:  # a broken data file, say: report it, keep serving
            self.answer(500, "ServerError " + repr(e))

    def dispatch(self, path, form, rid, raw, query):
        exists = os.path.exists(path)
        if self.command == "GET":
            if rid:
                raise Reply(404, "Not Found")
            if not exists:
                raise Reply(400, "FileNotFound " + os.path.basename(path))
            v = str(version(path))
            if self.headers.get("resource-changed") == v:
                return 200, "DataUnchanged", {"resource-changed": v}
            return 200, load(path), {"resource-changed": v}
        body = None
        if self.command in ("POST", "PUT", "PATCH"):
            try:
                body = json.loads(raw)
                assert isinstance(body, dict)
            except (ValueError, AssertionError):
                raise Reply(422, "Invalid JSON body")  # not 400, so the client drops the request
        if not exists and not (self.command in ("POST", "PATCH") and query.get("resource-create") == "true"):
            raise Reply(400, ("FileNotFound " if self.command == "POST" else "Record Not Found ") + os.path.basename(path))
        records = load(path) if exists else []
        index = next((i for i, r in enumerate(records) if r.get("_id") == rid), -1) if rid else -1
        if self.command == "POST":
            if not rid:
                raise Reply(404, "Not Found")
            if index >= 0:
                raise Reply(400, "KeyViolation " + rid)
            data = body.get("data") if isinstance(body.get("data"), dict) else {}
            data["_id"] = rid
            rec = {"_id": rid, "form": form, "data": data}
            records.append(rec)
        elif self.command in ("PUT", "DELETE"):
            if not rid or index < 0:
                raise Reply(400, "Record Not Found " + rid)
            if self.command == "DELETE":
                rec = records.pop(index)
            else:
                rec = records[index]
                rec["data"] = body.get("data") if isinstance(body.get("data"), dict) else {}
                rec["data"]["_id"] = rid
        elif self.command == "PATCH":
            rec = patch(records, form, body.get("data") or {}, query.get("record-create") == "true")
            if exists and not (rec["matched"] or rec["created"]):
                return 200, rec, {"resource-changed": str(version(path))}
        else:
            raise Reply(405, "Method Not Allowed")
        v = save(path, records)
        return 200, rec, {"resource-changed": str(v)}

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any


def main():
    global WORK
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the app's data server.")
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--data", default=os.path.join(here, "data"), help="seed folder (read only)")
    ap.add_argument("--work", default="", help="working folder (default: a temp dir removed on exit)")
    a = ap.parse_args()
    temp = not a.work
    WORK = os.path.abspath(a.work or tempfile.mkdtemp(prefix="dataserver-"))
    if not os.path.isdir(WORK) or not os.listdir(WORK):
        shutil.copytree(a.data, WORK, dirs_exist_ok=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    httpd = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"dataserver listening on 127.0.0.1:{a.port}", flush=True)
    print(f"dataserver working folder {WORK}", file=sys.stderr, flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
        if temp:
            shutil.rmtree(WORK, ignore_errors=True)


if __name__ == "__main__":
    main()
