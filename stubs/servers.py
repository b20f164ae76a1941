"""Stub servers for the hosts the code names (see stubs/hosts); started by stubs/start.sh.

- 8756 (http): the file store's upload hosts and file.storage.example.
- 80 (http): the temp file store (temp.*), the download hosts (/download/...), and the app's own
  site (/res/version, which zips the newest folder under stubs/site and publishes it in the store).
- 443 (https): store-backend.example, answering from stubs/devices.json.
"""
import hashlib
import io
import json
import os
import ssl
import sys
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, 'run')
SETTINGS = json.load(open(os.path.join(HERE, 'settings.json')))
DEVICES = json.load(open(os.path.join(HERE, 'devices.json')))
WEB_RES_CHANNEL = 'web_res'


class Store:
    """Files by channel and id; an id is the content's SHA-1 plus the uploaded name's extension."""

    def __init__(self):
        self.lock = threading.Lock()
        self.files = {}
        self.sessions = {}

    def put(self, channel, data, name):
        sha1 = hashlib.sha1(data).hexdigest()
        fid = sha1 + os.path.splitext(name)[1]
        with self.lock:
            self.files[(channel, fid)] = {'data': data, 'sha1': sha1, 'removed': False}
        return self.result(channel, fid, sha1)

    @staticmethod
    def result(channel, fid, sha1):
        loc = channel + '/' + fid
        return [{'inloc': loc, 'exloc': loc, 'sha1': sha1}]

    def get(self, channel, fid):
        entry = self.files.get((channel, fid))
        return entry if entry and not entry['removed'] else None

    def find(self, channel, sha1):
        for (c, fid), entry in list(self.files.items()):
            if c == channel and entry['sha1'] == sha1 and not entry['removed']:
                return self.result(c, fid, sha1)
        return None

    def add_slice(self, session, first, last, total, data, channel, name):
        """Keeps one slice; returns the stored file's result once every byte has come."""
        with self.lock:
            s = self.sessions.setdefault(session, {'buf': bytearray(total), 'got': 0})
            s['buf'][first:last + 1] = data
            s['got'] += len(data)
            if s['got'] < total:
                return None
            del self.sessions[session]
        return self.put(channel, bytes(s['buf']), name)


STORES = {'main': Store(), 'temp': Store()}


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def site_package():
    """Zips the newest version folder under stubs/site the same way each time."""
    site = os.path.join(HERE, 'site')
    version = max(os.listdir(site), key=int)
    root = os.path.join(site, version)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for folder, dirs, files in sorted(os.walk(root)):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(folder, name)
                info = zipfile.ZipInfo(os.path.relpath(path, root), (1980, 1, 1, 0, 0, 0))
                info.compress_type = zipfile.ZIP_DEFLATED
                z.writestr(info, open(path, 'rb').read())
    return version, buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.headers.get('Host'), fmt % args))

    def answer(self, status, body=b'', kind='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        self.route(b'')

    def do_POST(self):
        self.route(self.body())

    def route(self, body):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = (self.headers.get('Host') or '').split(':')[0]
        if self.server.server_port == 443:
            return self.backend(url.path, body)
        if url.path == '/res/version':
            return self.version()
        store = STORES['temp' if host.startswith('temp.') else 'main']
        handler = getattr(self, 'store_' + url.path.strip('/').split('/')[0], None)
        if handler is None:
            return self.answer(404, {'error': 'not found'})
        handler(store, q, body, url.path)

    def store_check(self, store, q, body, path):
        found = store.find(q.get('channel'), q.get('sha1'))
        self.answer(200, found) if found else self.answer(404, {'error': 'not found'})

    def store_upload(self, store, q, body, path):
        try:
            unit, span = self.headers['Content-Range'].split(' ')
            first, last = (int(x) for x in span.split('/')[0].split('-'))
            total = int(span.split('/')[1])
        except (KeyError, AttributeError, ValueError):
            return self.answer(400, {'error': 'bad Content-Range'})
        if len(body) != last - first + 1 or last >= total:
            return self.answer(400, {'error': 'slice does not match Content-Range'})
        name = (self.headers.get('Content-Disposition') or '').partition('filename="')[2].rstrip('"')
        done = store.add_slice(self.headers.get('Session-ID'), first, last, total, body, q.get('channel'), name)
        self.answer(200, done if done else {'received': last + 1})

    def store_file_exist(self, store, q, body, path):
        found = store.get(q.get('channel'), q.get('id'))
        self.answer(200, {'exist': True}) if found else self.answer(404, {'exist': False})

    def mark(self, store, q, removed):
        channel, fid = q.get('channel'), q.get('id')
        entry = store.files.get((channel, fid))
        password = SETTINGS['passwords'].get(channel)
        if entry is None or password is None or q.get('sig') != md5(fid + password):
            return self.answer(403, {'s': 'denied'})
        entry['removed'] = removed
        self.answer(200, {'s': 'ok'})

    def store_remove(self, store, q, body, path):
        self.mark(store, q, True)

    def store_recover(self, store, q, body, path):
        self.mark(store, q, False)

    def store_publish(self, store, q, body, path):
        channel, _, fid = (q.get('id') or '').partition('/')
        entry = store.files.get((channel, fid))
        if entry is None:
            return self.answer(404, {'s': 'fail'})
        if entry['removed']:
            return self.answer(200, {'s': 'removed'})
        self.answer(200, {'s': 'ok', 'left': 0, 'exloc': channel + '/' + fid})

    def store_download(self, store, q, body, path):
        parts = path.split('/')
        entry = store.get(parts[2], parts[3]) if len(parts) == 4 else None
        if entry is None:
            return self.answer(404, {'error': 'not found'})
        self.answer(200, entry['data'], 'application/octet-stream')

    def version(self):
        store = STORES['main']
        version, data = site_package()
        sha1 = hashlib.sha1(data).hexdigest()
        fid = sha1 + '.zip'
        # A package removed from the store stays removed until it is recovered.
        if (WEB_RES_CHANNEL, fid) not in store.files:
            store.put(WEB_RES_CHANNEL, data, 'web.zip')
        self.answer(200, {'version': version, 'url': WEB_RES_CHANNEL + '/' + fid, 'sha1': sha1})

    def backend(self, path, body):
        try:
            request = json.loads(body)[0]
        except (ValueError, IndexError, KeyError):
            return self.answer(400, {'code': 400, 'message': 'bad request'})
        device = DEVICES.get(str(request.get('imei')))
        if device is None:
            return self.answer(200, {'code': 1001, 'message': 'unknown device'})
        if path == '/mtop/miui/getRecommend':
            data = device['recommendClicked' if request.get('miCareClick') else 'recommend']
        elif path == '/mtop/miui/getRepairEndTime':
            data = device['devicePage']
        else:
            return self.answer(404, {'code': 404, 'message': 'not found'})
        self.answer(200, {'code': 0, 'data': data})


def serve(port, tls=False):
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    if tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(RUN, 'cert.pem'), os.path.join(RUN, 'key.pem'))
        server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == '__main__':
    serve(8756)
    serve(80)
    serve(443, tls=True)
    print('stub servers listening on 127.0.0.1:8756, :80, :443', flush=True)
    threading.Event().wait()
