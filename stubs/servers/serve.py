#!/usr/bin/env python3
# Stand-in for the outside servers the app talks to, on loopback only: one HTTPS listener (port 443,
# as the app's URLs carry none) serving the configuration and tally servers of
# media.campus-stream.example (config_server.py, tally_server.py) and the update server of
# media.streamer.example (update_server.py), with the certificate standin-server.pem (signed by the
# test CA standin-ca.pem). The app reaches it through its own host names, which the JVM maps to this
# address with -Djdk.net.hosts.file (see src/test/java/cn/renridex/streamer/StandInServers.java).
# Director's console on stdin: switch <org code> 1,2 | error <org code> | list.
# Usage: python3 serve.py [--host 127.0.0.1] [--port 443] [--exit-with-parent]
import argparse
import http.server
import json
import os
import ssl
import sys
import threading
import time
from urllib.parse import parse_qs, urlsplit

sys.dont_write_bytecode = True  # no __pycache__ in the source tree
import bonding_server
import config_server
import tally_server
import update_server

HERE = os.path.dirname(os.path.abspath(__file__))
ORGS = os.path.join(HERE, 'orgs.txt')
UPDATE = os.path.join(HERE, 'update.txt')
TALLY_PATH = '/tally'


def load_orgs():
    return config_server.load_orgs(ORGS)


tally = tally_server.Tally(load_orgs)


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, status, answer):
        body = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def form(self):
        """Query and url-encoded body fields, name -> list of values."""
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode() if length else ''
        fields = parse_qs(urlsplit(self.path).query, keep_blank_values=True)
        for name, values in parse_qs(body, keep_blank_values=True).items():
            fields.setdefault(name, []).extend(values)
        return fields

    def do_POST(self):
        path = urlsplit(self.path).path
        form = self.form()
        if path in ('/api/url/urls', '/api/org_code/urls'):
            self.reply(200, config_server.answer(path, form, load_orgs()))
        elif path == '/api/bonding/register':
            self.reply(200, bonding_server.answer(form))
        elif path in ('/director/switch', '/director/error'):
            try:
                prgs = [int(n) for n in form.get('prgs', [''])[0].split(',') if n]
            except ValueError:
                return self.reply(400, {'success': False, 'message': 'prgs: camera numbers, comma-separated'})
            sent = tally.director(path.rsplit('/', 1)[1], form.get('org', [''])[0], prgs)
            self.reply(200, {'success': True, 'devices': sent})
        else:
            self.reply(404, {'success': False, 'message': 'not found: ' + path})

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == '/app/update.backhaul/android':
            try:
                version_code = int(parse_qs(url.query).get('versionCode', [''])[0])
            except ValueError:
                return self.reply(400, {'message': 'versionCode: a number'})
            self.reply(200, update_server.answer(version_code, update_server.load_update(UPDATE)))
        elif url.path == TALLY_PATH and self.headers.get('Upgrade', '').lower() == 'websocket':
            self.send_response(101)
            self.send_header('Upgrade', 'websocket')
            self.send_header('Connection', 'Upgrade')
            self.send_header('Sec-WebSocket-Accept',
                             tally_server.WebSocket.accept_key(self.headers['Sec-WebSocket-Key']))
            self.end_headers()
            self.close_connection = True
            # The client sends no frame before this answer (RFC 6455), so rfile holds none.
            tally.serve(tally_server.WebSocket(self.connection), self.client_address[0])
        else:
            self.reply(404, {'success': False, 'message': 'not found: ' + url.path})

    def log_message(self, format, *args):
        print('%s %s' % (self.address_string(), format % args), flush=True)


class Server(http.server.ThreadingHTTPServer):
    def __init__(self, address, context):
        super().__init__(address, Handler)
        self.context = context

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, on the connection's own thread.
        with self.context.wrap_socket(request, server_side=True) as tls:
            Handler(tls, client_address, self)

    def handle_error(self, request, client_address):
        print('%s: %s' % (client_address[0], sys.exc_info()[1]), flush=True)


def console():
    for line in sys.stdin:
        if line.strip():
            print(tally.command(line), flush=True)


def watch(parent):
    """Quits once the process that started the servers is gone."""
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


def main():
    parser = argparse.ArgumentParser(description='Stand-in config, tally and update servers.')
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=443)
    parser.add_argument('--exit-with-parent', action='store_true', help='quit when the parent process ends')
    args = parser.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, 'standin-server.pem'), os.path.join(HERE, 'standin-server.key'))
    try:
        server = Server((args.host, args.port), context)
    except OSError as e:
        sys.exit('cannot listen on %s:%d: %s' % (args.host, args.port, e.strerror))
    threading.Thread(target=console, daemon=True).start()
    if args.exit_with_parent:
        threading.Thread(target=watch, args=(os.getppid(),), daemon=True).start()
    print('ready https://%s:%d' % server.server_address, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
