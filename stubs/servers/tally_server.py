# Stand-in for the organisation's tally server (wss://media.campus-stream.example/tally), the peer
# of the app's SocketUtils: a device joins over a WebSocket (RFC 6455) with
# {"cmd":"join","data":{"org_code":..,"auth_code":..,"camera_no":N}} (again when its number
# changes); its org is found by org code, else by auth code (orgs.txt). It is answered
# {"cmd":"join","data":{"prgs":[...]}}, followed by the org's current switch if there is one. A
# director's switch (the program camera numbers), typed on the console or POSTed to
# /director/switch?org=<org code>&prgs=1,2, goes to every device of that org as
# {"cmd":"switch","data":{"prgs":[...]}}; an unknown org, or /director/error?org=<org code>, sends
# {"cmd":"error",...}.
import base64
import hashlib
import json
import queue
import threading

from config_server import find_org

GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'


class WebSocket:
    """The server side of one WebSocket connection. Frames are read and written on the connection's
    own thread (an SSL socket must not be used by two threads at once); send() from any thread
    queues a message that goes out within 0.1 s."""

    def __init__(self, sock):
        self.sock = sock
        self.sock.settimeout(0.1)
        self.buffer = b''
        self.outbox = queue.Queue()

    @staticmethod
    def accept_key(key):
        return base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()

    @staticmethod
    def frame(payload, opcode=1):
        data = payload.encode() if isinstance(payload, str) else payload
        n = len(data)
        if n < 126:
            return bytes([0x80 | opcode, n]) + data
        if n < 65536:
            return bytes([0x80 | opcode, 126]) + n.to_bytes(2, 'big') + data
        return bytes([0x80 | opcode, 127]) + n.to_bytes(8, 'big') + data

    def send(self, text):
        self.outbox.put(self.frame(text))

    def read(self, n):
        """n bytes from the peer, sending what was queued meanwhile; EOFError once it is gone."""
        while len(self.buffer) < n:
            while not self.outbox.empty():
                self.sock.sendall(self.outbox.get())
            try:
                data = self.sock.recv(65536)
            except TimeoutError:
                continue
            if not data:
                raise EOFError
            self.buffer += data
        data, self.buffer = self.buffer[:n], self.buffer[n:]
        return data

    def receive(self):
        """The next text message, or None once the peer closed (a close is answered)."""
        message = b''
        try:
            while True:
                head = self.read(2)
                if not head[1] & 0x80:  # client frames must be masked
                    return None
                opcode, n = head[0] & 0x0f, head[1] & 0x7f
                if n >= 126:
                    n = int.from_bytes(self.read(2 if n == 126 else 8), 'big')
                mask = self.read(4)
                payload = bytes(b ^ mask[i % 4] for i, b in enumerate(self.read(n)))
                if opcode == 8:
                    self.sock.sendall(self.frame(payload[:2], 8))
                    return None
                if opcode == 9:
                    self.sock.sendall(self.frame(payload, 10))
                elif opcode != 10:
                    message += payload
                    if head[0] & 0x80:
                        return message.decode()
        except (EOFError, OSError):
            return None


class Tally:
    """Joined devices per org and each org's program cameras."""

    def __init__(self, load_orgs):
        self.load_orgs = load_orgs
        self.devices = {}  # WebSocket -> [org code, camera number]
        self.prgs = {}     # org code -> program camera numbers
        self.lock = threading.Lock()

    def serve(self, ws, peer):
        """Runs one device's connection until it closes."""
        try:
            while (text := ws.receive()) is not None:
                try:
                    message = json.loads(text)
                    data = message.get('data') or {}
                    if message.get('cmd') == 'join':
                        self.join(ws, data.get('org_code', ''), data.get('auth_code', ''),
                                  data.get('camera_no', 0), peer)
                except (ValueError, AttributeError):
                    ws.send(json.dumps({'cmd': 'error', 'data': {'prgs': [], 'message': 'bad message'}}))
        finally:
            with self.lock:
                self.devices.pop(ws, None)

    def join(self, ws, org_code, auth_code, camera_no, peer):
        orgs = self.load_orgs()
        org = find_org(orgs, org_code=org_code) if org_code else find_org(orgs, auth_code=auth_code)
        if org is None:
            with self.lock:
                self.devices.pop(ws, None)
            ws.send(json.dumps({'cmd': 'error', 'data': {'prgs': [], 'message': '机构代码无效'}}))
            return
        with self.lock:
            self.devices[ws] = [org['org_code'], camera_no]
            prgs = self.prgs.get(org['org_code'])
        print('tally: %s joined %s as camera %s' % (peer, org['org_code'], camera_no), flush=True)
        ws.send(json.dumps({'cmd': 'join', 'data': {'prgs': prgs or []}}))
        if prgs:
            ws.send(json.dumps({'cmd': 'switch', 'data': {'prgs': prgs}}))

    def director(self, cmd, org_code, prgs=()):
        """Sends switch (and remembers prgs) or error to the org's devices; returns how many."""
        with self.lock:
            if cmd == 'switch':
                self.prgs[org_code] = list(prgs)
            targets = [ws for ws, (org, _) in self.devices.items() if org == org_code]
        for ws in targets:
            ws.send(json.dumps({'cmd': cmd, 'data': {'prgs': list(prgs)}}))
        return len(targets)

    def command(self, line):
        """A console line: 'switch <org code> 1,2', 'error <org code>' or 'list'; returns the reply."""
        words = line.split()
        try:
            if words[0] == 'switch':
                prgs = [int(n) for n in words[2].split(',') if n] if len(words) > 2 else []
                return 'switch sent to %d device(s)' % self.director('switch', words[1], prgs)
            if words[0] == 'error':
                return 'error sent to %d device(s)' % self.director('error', words[1])
            if words[0] == 'list':
                with self.lock:
                    return '\n'.join('%s camera %s' % (org, no) for org, no in self.devices.values()) \
                        or 'no devices'
        except (IndexError, ValueError):
            pass
        return 'commands: switch <org code> <camera numbers, comma-separated> | error <org code> | list'
