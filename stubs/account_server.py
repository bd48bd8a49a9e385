#!/usr/bin/env python3
"""Stand-in for the account API that the app signs in against, which can't be had here.

Keeps accounts in memory and answers register, login, email/resend and password/forgot the way
the app's activities read the answers. Mail is "sent" by printing it on this console; opening a
printed verification link marks the account verified.

    python3 stubs/account_server.py [port]    (8089 by default, where the baseURL resource points)
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
FIELDS = ["name", "email", "phone", "password", "password_confirmation"]
accounts = {}       # email -> {"name", "phone", "password", "verified"}
verify_codes = {}   # code -> email


def send_verification(email):
    code = secrets.token_urlsafe(16)
    verify_codes[code] = email
    print(f"MAIL to {email}: verify your address at http://127.0.0.1:{PORT}/api/email/verify/{code}", flush=True)


def invalid(message, errors=None):
    body = {"message": message}
    if errors:
        body["errors"] = errors
    return 422, body


def register(form):
    errors = {f: [f"The {f} field is required."] for f in FIELDS if not str(form.get(f) or "").strip()}
    if "email" not in errors and form["email"] in accounts:
        errors["email"] = ["The email has already been taken."]
    if "password" not in errors and form.get("password") != form.get("password_confirmation"):
        errors["password_confirmation"] = ["The password confirmation does not match."]
    if errors:
        return invalid("The given data was invalid.", errors)
    accounts[form["email"]] = {"name": form["name"], "phone": form["phone"],
                               "password": form["password"], "verified": False}
    send_verification(form["email"])
    return 201, {"message": "Registrasi berhasil, silahkan cek email untuk verifikasi."}


def login(form):
    account = accounts.get(form.get("email"))
    if account is None or account["password"] != form.get("password"):
        message = "These credentials do not match our records."
        return invalid(message, {"email": [message]})
    if not account["verified"]:
        return 200, {"need_verification": True}
    return 200, {"token": secrets.token_hex(20)}


def resend(form):
    if form.get("email") not in accounts:
        return invalid("We can't find a user with that email address.")
    send_verification(form["email"])
    return 200, {"message": "Email verifikasi telah dikirim ulang."}


def forgot(form):
    email = form.get("email")
    if email not in accounts:
        return invalid("We can't find a user with that email address.")
    print(f"MAIL to {email}: a link to reset the password of {accounts[email]['name']}", flush=True)
    return 200, {"message": "We have emailed your password reset link!"}


ROUTES = {"/api/register": register, "/api/login": login, "/api/email/resend": resend,
          "/api/password/forgot": forgot}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, {"message": "Not Found"})
        try:
            form = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {"message": "The body is not JSON."})
        self.answer(*route(form))

    def do_GET(self):
        prefix = "/api/email/verify/"
        email = verify_codes.pop(self.path[len(prefix):], None) if self.path.startswith(prefix) else None
        if email is None:
            return self.answer(404, {"message": "Not Found"})
        accounts[email]["verified"] = True
        self.answer(200, {"message": f"{email} is verified."})


if __name__ == "__main__":
    print(f"account stand-in listening on http://127.0.0.1:{PORT}/api/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
