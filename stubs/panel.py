#!/usr/bin/env python3
"""Stand-in for the ControlBox panel, not the panel itself: a plain HTTP JSON server on 127.0.0.1
that answers the mobile app's API (/api/mobile/...). It stands in for the licence server too, so
activation and licence validation always refuse. At start it prints a one-time session link; the
token becomes a session for a stand-in box whose tools do real work on this machine: memory from
/proc/meminfo, files from a folder served as the box's storage, allow-listed console commands run
in a shell, apps from box/apps.json (held in memory, changed by the actions), a generated PNG as
the screen. GET /api/panel/state shows the sessions and apps.

    python3 stubs/panel.py [--port 8765] [--storage DIR]
"""
import argparse, base64, json, os, re, secrets, struct, subprocess, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = "/sdcard"
CONSOLE_ALLOWED = {"echo", "uptime", "df", "free", "ls", "date", "uname", "id"}
ICON_COLORS = {"youtube": (229, 57, 53), "files": (30, 136, 229), "anydesk": (239, 108, 0),
               "store": (67, 160, 71), "shield": (13, 60, 120)}
tokens, sessions = set(), {}
with open(os.path.join(HERE, "box", "apps.json"), encoding="utf-8") as f:
    apps = {app["package_name"]: app for app in json.load(f)}


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def png(width, height, pixel):
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
    return {"base64": base64.b64encode(data).decode()}


def memory():
    info = {}
    with open("/proc/meminfo") as f:
        for line in f:
            name, value = line.split(":", 1)
            info[name] = int(value.split()[0]) // 1024
    total, available = info["MemTotal"], info["MemAvailable"]
    return {"total_mb": total, "available_mb": available, "used_mb": total - available,
            "usage_percent": round((total - available) * 100 / total)}


def screen():
    # The box's screen: a clock-driven bar over a dark background, so each capture differs.
    bar = int(time.time()) % 60 * 320 // 60
    return png(320, 180, lambda x, y: (21, 101, 192) if 80 <= y < 100 and x <= bar else (16, 32, 44))


def files(storage, path):
    if not path:
        return {"location": "roots", "roots": [{"label": "Armazenamento interno", "path": ROOT}]}
    if path != ROOT and not path.startswith(ROOT + "/"):
        raise Refused(403, "Caminho fora do armazenamento da box.")
    real = os.path.realpath(os.path.join(storage, path[len(ROOT):].lstrip("/")))
    if real != storage and not real.startswith(storage + os.sep):
        raise Refused(403, "Caminho fora do armazenamento da box.")
    if not os.path.isdir(real):
        raise Refused(404, "Pasta não encontrada na box.")
    path = path.rstrip("/")
    entries = [{"name": entry.name, "path": f"{path}/{entry.name}",
                "type": "directory" if entry.is_dir() else "file"}
               for entry in sorted(os.scandir(real), key=lambda e: (not e.is_dir(), e.name))]
    return {"location": "directory", "path": path, "entries": entries}


def console(storage, command):
    words = command.split()
    if not words or words[0] not in CONSOLE_ALLOWED or re.search(r"[;&|`$<>\\\n]", command):
        raise Refused(403, f"Comando recusado pela política do servidor: {command}")
    try:
        done = subprocess.run(["sh", "-c", command], cwd=storage, capture_output=True, text=True, timeout=10)
    except subprocess.TimeoutExpired:
        raise Refused(504, "O comando excedeu o tempo limite.")
    return {"stdout": done.stdout, "stderr": done.stderr, "exit_code": done.returncode}


def app_action(action, package):
    app = apps.get(package)
    if app is None:
        raise Refused(404, f"App não encontrado na box: {package}")
    if action in ("disable", "enable"):
        app["enabled"] = action == "enable"
    elif action == "uninstall":
        del apps[package]
    elif action not in ("force_stop", "clear_data"):
        raise Refused(400, f"Ação desconhecida: {action}")
    return {"ok": True, "action": action, "package_name": package}


def session_call(storage, session_id, call, body):
    session = sessions.get(session_id)
    if session is None:
        raise Refused(404, "Sessão desconhecida.")
    if session["state"] != "active":
        raise Refused(409, "Sessão encerrada pelo painel.")
    if call == "heartbeat":
        session["last_heartbeat"] = time.time()
        return {"ok": True}
    if call == "end":
        session.update(state="ended", end_reason=body.get("reason", ""))
        return {"ok": True}
    if call in ("telemetry", "memory/clear"):
        return memory()
    if call == "apps":
        return {"apps": list(apps.values())}
    if call == "apps/action":
        return app_action(body.get("action", ""), body.get("package_name", ""))
    if call == "apps/icon":
        icon = apps.get(body.get("package_name"), {}).get("icon")
        return png(48, 48, lambda x, y: ICON_COLORS.get(icon, (96, 107, 122)))
    if call == "files":
        return files(storage, body.get("path"))
    if call == "console":
        return console(storage, body.get("command", ""))
    if call == "screenshot":
        return screen()
    raise Refused(404, "Chamada desconhecida.")


def answer(storage, path, body, authorized):
    if path in ("activate", "license/validate"):
        raise Refused(403, "Licença recusada: este painel de testes não emite nem valida licenças.")
    if not authorized:
        raise Refused(401, "Este celular não está ativado no painel.")
    if path == "sessions/claim":
        token = body.get("token", "")
        if token not in tokens:
            raise Refused(404, "Solicitação de atendimento inválida ou já utilizada.")
        tokens.discard(token)
        session = {"id": uuid.uuid4().hex, "device_uuid": uuid.uuid4().hex, "host": "127.0.0.1", "port": 5555,
                   "state": "active", "last_heartbeat": None}
        sessions[session["id"]] = session
        return {"session": session}
    match = re.fullmatch(r"sessions/([^/]+)/(.+)", path)
    if not match:
        raise Refused(404, "Chamada desconhecida.")
    return session_call(storage, match[1], match[2], body)


def handler(storage):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, payload):
            data = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path == "/api/panel/state":
                self.send(200, {"sessions": sessions, "apps": list(apps.values()), "open_tokens": len(tokens)})
            else:
                self.send(404, {"message": "Chamada desconhecida."})

        def do_POST(self):
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
                if not self.path.startswith("/api/mobile/"):
                    raise Refused(404, "Chamada desconhecida.")
                authorized = self.headers.get("Authorization", "").startswith("Bearer ")
                self.send(200, answer(storage, self.path[len("/api/mobile/"):], body, authorized))
            except Refused as refusal:
                self.send(refusal.status, {"message": str(refusal)})
            except (ValueError, AttributeError):
                self.send(400, {"message": "Solicitação inválida."})

    return Handler


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--storage", default=HERE, help="folder served as the box's storage (default: stubs/)")
    args = parser.parse_args()
    token = secrets.token_urlsafe(12)
    tokens.add(token)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(os.path.realpath(args.storage)))
    print(f"Panel stand-in on http://127.0.0.1:{args.port}", flush=True)
    print(f"Session link: controlbox-support-mobile://connect?token={token}", flush=True)
    server.serve_forever()
