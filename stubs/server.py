# Stand-in for the app's PHP back end (api/*.php), which cannot be had here: standard-library
# Python, data in memory. Usage: python3 stubs/server.py [port]   (default 8080, on 127.0.0.1)
import email.parser
import email.policy
import json
import os
import random
import secrets
import string
import sys
import tempfile
import threading
import time
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

UPLOADS = tempfile.mkdtemp(prefix="shareb-uploads-")
lock = threading.Lock()
families, members, bills, history, sessions = {}, {}, {}, [], {}
next_id = {"family": 0, "member": 0, "bill": 0, "history": 0, "upload": 0}


class Refused(Exception):
    def __init__(self, msg, status=400):
        super().__init__(msg)
        self.status = status


def new_id(kind):
    next_id[kind] += 1
    return next_id[kind]


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def money(cents):
    return "%d.%02d" % (cents // 100, cents % 100)


def touch(family_id):
    families[family_id]["version"] += 1


def family_members(fid):
    return [m for m in members.values() if m["family_id"] == fid]


def find_member(fid, mid):
    m = members.get(int(mid or 0))
    if not m or m["family_id"] != fid:
        raise Refused("成员不存在")
    return m


def name_taken(fid, name, except_id=None):
    return any(m["name"] == name and m["id"] != except_id for m in family_members(fid))


def save_qr(member, files):
    data = files.get("pay_qr")
    if data:
        path = "uploads/%d.png" % new_id("upload")
        with open(os.path.join(UPLOADS, os.path.basename(path)), "wb") as f:
            f.write(data)
        member["pay_qr"] = path
        return True
    return False


def login_as(handler, member):
    token = secrets.token_hex(16)
    sessions[token] = member["id"]
    handler.cookie = "SID=%s; Path=/; HttpOnly" % token


# ----- bills, balances and the netted plan -----

def shares(bill):
    """What each participant owes; the cents that do not divide go to the first participants."""
    ids = bill["participant_ids"]
    base, rest = divmod(bill["amount_cents"], len(ids))
    return {mid: base + (1 if i < rest else 0) for i, mid in enumerate(ids)}


def unsettled(fid):
    return [b for b in bills.values() if b["family_id"] == fid and not b["settled_at"]]


def net_cents(fid):
    net = {m["id"]: 0 for m in family_members(fid)}
    for b in unsettled(fid):
        net[b["payer_id"]] = net.get(b["payer_id"], 0) + b["amount_cents"]
        for mid, owed in shares(b).items():
            net[mid] = net.get(mid, 0) - owed
    return net


def transfer(from_id, to_id, cents):
    to = members[to_id]
    return {"from_id": from_id, "from_name": members[from_id]["name"], "to_id": to_id,
            "to_name": to["name"], "to_pay_qr": to["pay_qr"], "amount": money(cents)}


def netted_plan(fid):
    """Greedy: the largest debtor pays the largest creditor until both sides are even."""
    net = net_cents(fid)
    debtors = sorted(([-c, mid] for mid, c in net.items() if c < 0), key=lambda x: (-x[0], x[1]))
    creditors = sorted(([c, mid] for mid, c in net.items() if c > 0), key=lambda x: (-x[0], x[1]))
    plan, i, j = [], 0, 0
    while i < len(debtors) and j < len(creditors):
        pay = min(debtors[i][0], creditors[j][0])
        plan.append(transfer(debtors[i][1], creditors[j][1], pay))
        debtors[i][0] -= pay
        creditors[j][0] -= pay
        i += debtors[i][0] == 0
        j += creditors[j][0] == 0
    return plan


def bill_plan(bill):
    return [transfer(mid, bill["payer_id"], owed) for mid, owed in shares(bill).items()
            if mid != bill["payer_id"]]


def bill_json(b):
    name = lambda mid: members[mid]["name"] if mid in members else ""
    n = len(b["participant_ids"])
    return {"id": b["id"], "title": b["title"], "amount": money(b["amount_cents"]),
            "amount_cents": b["amount_cents"], "payer_id": b["payer_id"], "payer_name": name(b["payer_id"]),
            "created_by": b["created_by"], "created_by_name": name(b["created_by"]),
            "participant_ids": b["participant_ids"],
            "participant_names": [name(mid) for mid in b["participant_ids"]],
            "share": money(round(b["amount_cents"] / n)), "settled": bool(b["settled_at"]),
            "settled_at": b["settled_at"], "created_at": b["created_at"]}


def find_bill(fid, bid):
    b = bills.get(int(bid or 0))
    if not b or b["family_id"] != fid:
        raise Refused("账单不存在")
    return b


def settle(me, fid, plan, bill=None):
    for t in plan:
        history.append({"id": new_id("history"), "family_id": fid, "bill_id": bill["id"] if bill else None,
                        "bill_title": bill["title"] if bill else "", "from_name": t["from_name"],
                        "to_name": t["to_name"], "amount": t["amount"], "settled_by": me["name"],
                        "created_at": now()})
    for b in [bill] if bill else unsettled(fid):
        b["settled_at"] = now()
    touch(fid)


# ----- the api/*.php actions -----

def auth(h, me, a, p, files):
    if a == "me":
        return {"logged_in": me is not None}
    if a == "logout":
        sessions.pop(h.session, None)
        return {}
    if a == "create_family":
        fname, name, pwd = p.get("family_name", "").strip(), p.get("name", "").strip(), p.get("password", "")
        if not fname or not name or not pwd:
            raise Refused("请填写家庭名称、昵称和密码")
        while True:
            code = "".join(random.choices(string.ascii_uppercase + string.digits, k=6))
            if all(f["join_code"] != code for f in families.values()):
                break
        fid = new_id("family")
        families[fid] = {"id": fid, "name": fname, "join_code": code, "version": 1}
        m = add_member(fid, name, pwd, files)
        login_as(h, m)
        return {"family_code": code}
    code = str(p.get("code", "")).strip().upper()
    fam = next((f for f in families.values() if f["join_code"] == code), None)
    if a == "check_code":
        if not code:
            raise Refused("请输入家庭代码")
        if not fam:
            return {"exists": False}
        return {"exists": True, "family_name": fam["name"],
                "members": [{"id": m["id"], "name": m["name"]} for m in family_members(fam["id"])]}
    if a not in ("login", "register"):
        raise Refused("未知操作")
    if not fam:
        raise Refused("家庭代码不存在")
    name, pwd = str(p.get("name", "")).strip(), str(p.get("password", ""))
    if a == "login":
        m = next((m for m in family_members(fam["id"]) if m["name"] == name), None)
        if not m or m["password"] != pwd:
            raise Refused("昵称或密码错误")
    else:
        if not name or not pwd:
            raise Refused("请填写昵称和密码")
        m = add_member(fam["id"], name, pwd, files)
    login_as(h, m)
    return {}


def add_member(fid, name, pwd, files):
    if name_taken(fid, name):
        raise Refused("该昵称在家庭中已存在")
    m = {"id": new_id("member"), "family_id": fid, "name": name, "password": pwd, "pay_qr": None}
    members[m["id"]] = m
    save_qr(m, files)
    touch(fid)
    return m


def members_api(h, me, a, p, files):
    fid = me["family_id"]
    if a == "add":
        name, pwd = p.get("name", "").strip(), p.get("password", "")
        if not name or not pwd:
            raise Refused("请填写昵称和初始密码")
        add_member(fid, name, pwd, files)
        return {}
    m = find_member(fid, p.get("id"))
    if a == "remove":
        if m["id"] == me["id"]:
            raise Refused("不能删除自己")
        if any(m["id"] == b["payer_id"] or m["id"] in b["participant_ids"]
               for b in bills.values() if b["family_id"] == fid):
            raise Refused("该成员已有关联账单，无法删除")
        del members[m["id"]]
        touch(fid)
        return {}
    if a not in ("update", "update_other"):
        raise Refused("未知操作")
    if a == "update" and m["id"] != me["id"]:
        raise Refused("只能修改自己的资料")
    name = p.get("name", "").strip()
    if not name:
        raise Refused("昵称不能为空")
    if name_taken(fid, name, m["id"]):
        raise Refused("该昵称在家庭中已存在")
    changes = []
    if a == "update" and p.get("password"):
        if p.get("old_password") != m["password"]:
            raise Refused("原密码错误")
        if len(p["password"]) < 4:
            raise Refused("新密码至少需要 4 位")
        m["password"] = p["password"]
        changes.append("password_changed")
    if name != m["name"]:
        m["name"] = name
        changes.append("name")
    if p.get("remove_qr") == "1" and m["pay_qr"]:
        m["pay_qr"] = None
        changes.append("qr_removed")
    if save_qr(m, files):
        changes.append("qr_updated")
    touch(fid)
    return {"changes": changes}


def bills_api(h, me, a, p, files):
    fid = me["family_id"]
    if a == "remove":
        b = find_bill(fid, p.get("id"))
        del bills[b["id"]]
        touch(fid)
        return {}
    if a not in ("create", "update"):
        raise Refused("未知操作")
    title = str(p.get("title", "")).strip()
    try:
        cents = round(float(p.get("amount")) * 100)
    except (TypeError, ValueError):
        cents = 0
    if not title:
        raise Refused("请填写消费事项")
    if cents <= 0:
        raise Refused("请填写正确的金额")
    payer = find_member(fid, p.get("payer_id"))
    pids = [find_member(fid, i)["id"] for i in p.get("participant_ids") or []]
    if not pids:
        raise Refused("请至少选择一位参与人")
    if a == "create":
        b = {"id": new_id("bill"), "family_id": fid, "created_by": me["id"], "created_at": now(),
             "settled_at": None}
        bills[b["id"]] = b
    else:
        b = find_bill(fid, p.get("id"))
    b.update(title=title, amount_cents=cents, payer_id=payer["id"], participant_ids=list(dict.fromkeys(pids)))
    touch(fid)
    return {"id": b["id"]}


def settle_api(h, me, a, p, files):
    fid = me["family_id"]
    if a == "history":
        rows = [{k: v for k, v in r.items() if k != "family_id"} for r in history if r["family_id"] == fid]
        return {"history": rows[::-1]}
    if a == "preview_all":
        pending = unsettled(fid)
        return {"bill_count": len(pending), "total_amount": money(sum(b["amount_cents"] for b in pending)),
                "transfers": netted_plan(fid)}
    if a == "confirm_all":
        if not unsettled(fid):
            raise Refused("没有未结清的账单")
        settle(me, fid, netted_plan(fid))
        return {}
    b = find_bill(fid, p.get("bill_id"))
    if a == "reopen":
        if not b["settled_at"]:
            raise Refused("该账单尚未结清")
        b["settled_at"] = None
        touch(fid)
        return {}
    if b["settled_at"]:
        raise Refused("该账单已结清")
    if a == "preview_one":
        return {"bill": bill_json(b), "transfers": bill_plan(b)}
    if a == "confirm_one":
        settle(me, fid, bill_plan(b), b)
        return {}
    raise Refused("未知操作")


def state_api(h, me, a, p, files):
    fam = families[me["family_id"]]
    version = str(fam["version"])
    if p.get("v") == version:
        return {"version": version, "changed": False}
    fid = fam["id"]
    fam_bills = sorted((b for b in bills.values() if b["family_id"] == fid), key=lambda b: -b["id"])
    balances = []
    for mid, c in net_cents(fid).items():
        balances.append({"user_id": mid, "name": members[mid]["name"], "amount": money(abs(c)),
                         "sign": "plus" if c > 0 else "minus" if c < 0 else "zero"})
    return {"version": version, "changed": True,
            "family": {"id": fid, "name": fam["name"], "join_code": fam["join_code"]},
            "me": {"id": me["id"], "name": me["name"]},
            "members": [{"id": m["id"], "name": m["name"], "pay_qr": m["pay_qr"]} for m in family_members(fid)],
            "bills": [bill_json(b) for b in fam_bills], "balances": balances,
            "transfers": netted_plan(fid), "unsettled_count": len(unsettled(fid))}


ROUTES = {"/api/auth.php": auth, "/api/members.php": members_api, "/api/bills.php": bills_api,
          "/api/settle.php": settle_api, "/api/state.php": state_api}
OPEN = {"me", "check_code", "login", "register", "create_family"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_call(None)

    def do_POST(self):
        self.handle_call(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def handle_call(self, body):
        url = urlsplit(self.path)
        if url.path.startswith("/uploads/"):
            return self.send_file(os.path.join(UPLOADS, os.path.basename(url.path)))
        params = {k: v[0] for k, v in parse_qs(url.query).items()}
        files = {}
        ctype = self.headers.get("Content-Type", "")
        if body is not None and ctype.startswith("application/json"):
            params.update(json.loads(body or b"{}"))
        elif body is not None and ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True) or b""
                if part.get_filename() is not None:
                    files[name] = data
                else:
                    params[name] = data.decode("utf-8")
        self.cookie = None
        jar = SimpleCookie(self.headers.get("Cookie", ""))
        self.session = jar["SID"].value if "SID" in jar else None
        route = ROUTES.get(url.path)
        status, out = 200, None
        with lock:
            me = members.get(sessions.get(self.session))
            action = params.get("action", "")
            try:
                if route is None:
                    raise Refused("接口不存在", 404)
                if me is None and not (route is auth and action in OPEN):
                    raise Refused("请先登录", 401)
                out = route(self, me, action, params, files)
            except Refused as e:
                status, out = e.status, {"error": str(e)}
        self.send_json(status, out)

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if self.cookie:
            self.send_header("Set-Cookie", self.cookie)
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send_json(404, {"error": "图片不存在"})
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "image/png")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("ShareB stand-in server on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
