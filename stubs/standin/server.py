#!/usr/bin/env python3
"""Stand-in for the remote hosts HitchNav calls (stubs/standin; none of them can be reached here).

One small server on 127.0.0.1 answers for every host the app names. The app keeps its URLs: the
JVM reaches this server through its proxy settings (https.proxyHost/Port, http.proxyHost/Port),
the server accepts CONNECT, speaks TLS with a certificate made at `init` for every named host, and
the JVM trusts it through javax.net.ssl.trustStore. Requests are dispatched on the Host name.
The app's own backends store what is posted and answer from what is stored; the public services
answer from the small data files beside this script.

  server.py init DIR            make DIR/cert.pem, DIR/key.pem and DIR/trust.p12 (password changeit)
  server.py serve DIR [--port N]  serve until stopped (writes DIR/server.pid)
  server.py start DIR [--port N]  serve in the background and print the JVM properties
  server.py stop DIR            stop the background server

On the server itself (plain HTTP, no proxy): GET /_standin/log lists the requests it has seen,
/_standin/reset forgets them and what was posted, /_standin/fail?host=H makes host H answer 503,
/_standin/stored?host=H&name=N lists what host H keeps under N (e.g. guardian-api.example outbox).
"""
import datetime
import hashlib
import io
import json
import math
import os
import re
import socket
import ssl
import struct
import subprocess
import sys
import threading
import zipfile
import zlib
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
DEFAULT_PORT = 18443
HOSTS = [
    'sync-api.example', 'poi-api.example', 'heartbeat.example', 'updates.example', 'sync.example',
    'fuel-db.example', 'fuel-api.example', 'api.fuel-sync.example', 'weather-api.example',
    'api.open-meteo.com', 'router.project-osrm.org', 'places-api.example', 'photon.komoot.io',
    'nominatim.openstreetmap.org', 'overpass-api.de', 'www.bom.gov.au', 'guardian-api.example',
    'community-api.example', 'coverage-api.example', 'portal-api.example', 'trails-api.example',
    'api.beta-reports.example', 'api.service.example', 'api.example', 'downloads.cdn.example',
    'tiles.openfreemap.org', 'server.arcgisonline.com', 'tiles.maps.eox.at',
]

LOCK = threading.Lock()
LOG = []          # every request seen: {host, method, path, body}
STORE = {}        # (host, collection) -> list of posted JSON objects
FAILING = set()   # hosts that answer 503 (set through /_standin/fail, for tests of error paths)


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    h = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0 * math.asin(min(1.0, math.sqrt(h)))


def stored(host, collection):
    with LOCK:
        return list(STORE.get((host, collection), []))


def store(host, collection, item):
    with LOCK:
        STORE.setdefault((host, collection), []).append(item)


# ---- the app's own backends ---------------------------------------------------------------

def sync_api(method, path, q, body, headers=None):
    if path == '/api/poi-overrides':
        if method == 'POST':
            store('sync-api.example', 'overrides', {
                'poi_id': body.get('poiId'), 'poi_type': body.get('poiType'), 'name': body.get('name'),
                'lat': body.get('lat'), 'lon': body.get('lon'),
                'amenities_json': body.get('amenitiesJson', '{}'), 'notes': body.get('notes')})
            return 200, {'ok': True}
        merged = {o['poi_id']: o for o in load('poi_overrides.json')}
        for o in stored('sync-api.example', 'overrides'):
            merged[o['poi_id']] = o
        return 200, {'overrides': list(merged.values())}
    if path == '/api/hazards':
        box = {k: float(q[k][0]) for k in ('minLat', 'maxLat', 'minLon', 'maxLon') if k in q}
        hazards = [h for h in load('hazards.json')
                   if not box or (box['minLat'] <= h['latitude'] <= box['maxLat'] and box['minLon'] <= h['longitude'] <= box['maxLon'])]
        return 200, {'hazards': hazards}
    if path.startswith('/api/rig-pair/'):
        # one encrypted blob per pair id, with optimistic versions: a stale PUT gets 409 and the
        # current blob, which the client merges before it retries
        with LOCK:
            records = STORE.setdefault(('sync-api.example', 'rig-pair'), [{}])[0]
            current = records.get(path)
            if method == 'GET':
                return (200, current) if current else (404, {'error': 'no such rig pair'})
            if method == 'PUT':
                if (current or {}).get('version', 0) != body.get('expectedVersion'):
                    return 409, current or {'version': 0}
                records[path] = {'iv': body.get('iv'), 'ciphertext': body.get('ciphertext'),
                                 'version': (current or {}).get('version', 0) + 1,
                                 'updatedAtMs': int(time.time() * 1000)}
                return 200, {'version': records[path]['version'], 'updatedAtMs': records[path]['updatedAtMs']}
    if path == '/api/poi-deletion-requests' and method == 'POST':
        store('sync-api.example', 'deletions', body)
        return 200, {'ok': True}
    return 404, {'error': 'not found'}


def poi_api(method, path, q, body, headers=None):
    if path == '/api/master-sync':
        since = int(q.get('sinceRev', ['0'])[0])
        limit = int(q.get('limit', ['500'])[0])
        patches = sorted((p for p in load('master_patches.json') if p['revision'] > since), key=lambda p: p['revision'])
        page = patches[:limit]
        current = page[-1]['revision'] if page else since
        return 200, {'currentRev': current, 'hasMore': len(patches) > limit, 'patches': page}
    if path == '/api/poi-error-reports' and method == 'POST':
        store('poi-api.example', 'error-reports', body)
        return 200, {'ok': True, 'id': body.get('id')}
    return 404, {'error': 'not found'}


def portal_api(method, path, q, body, headers=None):
    """Explore POIs: the community's edits (the latest per POI) and traveller stamps with tips."""
    poi = q.get('poiId', [''])[0]
    if path == '/api/portal-poi-edits':
        if method == 'POST':
            store('portal-api.example', 'edits', body)
            return 200, {'ok': True}
        edits = [e for e in stored('portal-api.example', 'edits') if e.get('poiId') == poi]
        return 200, ({'edit': max(edits, key=lambda e: e.get('updatedAtMs', 0))} if edits else {})
    if path == '/api/stamps':
        if method == 'POST':
            store('portal-api.example', 'stamps', body)
            return 200, {'ok': True}
        stamps = [st for st in stored('portal-api.example', 'stamps') if st.get('poiId') == poi]
        counts = {}
        for st in stamps:
            counts[st.get('stampCode')] = counts.get(st.get('stampCode'), 0) + 1
        tips = [{'tipText': st['tipText']} for st in stamps if st.get('tipText')]
        return 200, {'stampsByPoi': {poi: {'counts': counts, 'tips': tips}}}
    return 404, {'error': 'not found'}


def heartbeat(method, path, q, body, headers=None):
    if path == '/api/device/heartbeat' and method == 'POST':
        store('heartbeat.example', 'heartbeats', body)
        return 200, {'ok': True}
    return 404, {'error': 'not found'}


def updates(method, path, q, body, headers=None):
    """version.json, and the package it names: a small zip that stands for the APK (it installs
    nothing; the app only downloads it and hands it to the system installer)."""
    version = load('version.json')
    if path == '/version.json':
        return 200, version
    if path == urlsplit(version['apkUrl']).path:
        apk = io.BytesIO()
        with zipfile.ZipFile(apk, 'w') as z:
            z.writestr('META-INF/standin.txt', 'stand-in package for %s\n' % version['versionName'])
        return 200, apk.getvalue(), {'Content-Type': 'application/vnd.android.package-archive'}
    return 404, {'error': 'not found'}


def brain_cdn(method, path, q, body, headers=None):
    """The brain snapshot channel: the published revision (data/brain_release.json) of the app's
    own brain database, with the manifest's size and SHA-256 computed from the file served."""
    release = load('brain_release.json')
    with open(os.path.join(HERE, '..', '..', 'src', 'main', 'assets', 'brain', 'hitch_brain.db.gz'), 'rb') as f:
        snapshot = f.read()
    if path == '/brain/manifest.json':
        return 200, {'brain_rev': release['brain_rev'], 'gz_file': release['gz_file'], 'gz_bytes': len(snapshot),
                     'gz_sha256': hashlib.sha256(snapshot).hexdigest()}
    if path == '/brain/' + release['gz_file']:
        return 200, snapshot, {'Content-Type': 'application/gzip'}
    return 404, {'error': 'not found'}


def png(width, height, rgba):
    """An image of one colour as PNG bytes."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\x00' + bytes(rgba) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def weather_api(method, path, q, body, headers=None):
    files = {'/api/weather/alerts/nationwide': 'weather_alerts.json',
             '/api/weather/storms/nationwide': 'weather_storms.json',
             '/api/weather/obs/nationwide': 'weather_obs.json'}
    if path in files:
        data = load(files[path])
        data['generatedAt'] = datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')
        return 200, data
    if path.startswith('/api/weather/radar-frame/'):
        # a frame exists for each timestamp a coverage site lists; it is one translucent colour,
        # stronger when a storm cell is tracked on that radar
        product, timestamp = path.split('/')[4:6]
        storms = load('weather_storms.json')
        site = next((s for s in storms['coverage_sites'] if s['product_id'] == product), None)
        if site is None or timestamp not in [f['timestamp'] for f in site['frames']]:
            return 404, {'error': 'no such radar frame'}
        active = any(c['source_product_id'] == product for c in storms['storms'])
        return 200, png(64, 64, (40, 120, 230, 160 if active else 60)), {'Content-Type': 'image/png'}
    return 404, {'error': 'not found'}


def open_meteo(method, path, q, body, headers=None):
    """Forecast and elevation from the nearest station of a small table."""
    stations = load('wind_stations.json')
    lats = [float(x) for x in q.get('latitude', ['0'])[0].split(',')]
    lons = [float(x) for x in q.get('longitude', ['0'])[0].split(',')]
    def nearest(lat, lon):
        return min(stations, key=lambda s: km(lat, lon, s['lat'], s['lon']))
    if path == '/v1/elevation':
        return 200, {'elevation': [nearest(a, b)['elevation_m'] for a, b in zip(lats, lons)]}
    if path == '/v1/forecast':
        now = datetime.datetime.now(datetime.timezone.utc).replace(minute=0, second=0, microsecond=0)
        out = []
        for a, b in zip(lats, lons):
            s = nearest(a, b)
            if 'current' in q:
                out.append({'latitude': a, 'longitude': b, 'current': {
                    'time': now.strftime('%Y-%m-%dT%H:%M'), 'wind_speed_10m': s['wind_kmh'], 'wind_gusts_10m': s['gust_kmh']}})
                continue
            times = [(now + datetime.timedelta(hours=h)).strftime('%Y-%m-%dT%H:%M') for h in range(48)]
            out.append({'latitude': a, 'longitude': b, 'hourly': {
                'time': times,
                'wind_speed_10m': [s['wind_kmh'] + (h % 6) for h in range(48)],
                'wind_gusts_10m': [s['gust_kmh'] + (h % 6) for h in range(48)],
                'wind_direction_10m': [s['dir_deg']] * 48,
                'weather_code': [s.get('weather_code', 1)] * 48}})
        return 200, out[0] if len(out) == 1 else out
    return 404, {'error': 'not found'}


def with_etag(payload, headers):
    """200 with an ETag made from the payload, or 304 when the client already holds it."""
    tag = '"%s"' % hashlib.sha1(json.dumps(payload, sort_keys=True).encode('utf-8')).hexdigest()[:16]
    if (headers or {}).get('If-None-Match') == tag:
        return 304, {}, {'ETag': tag}
    return 200, payload, {'ETag': tag}


def sync_worker(method, path, q, body, headers=None):
    """The fuel worker (and its two other host names): the nationwide station directory and its
    prices, with ETags."""
    fuel = load('fuel_nationwide.json')
    if path == '/api/fuel/directory/nationwide':
        return with_etag({'stations': fuel['stations']}, headers)
    if path == '/api/fuel/prices/nationwide':
        # a price feed stamps each price when it was last seen: the file keeps how many minutes ago
        status, payload, tag = with_etag({'prices': fuel['prices']}, headers)
        now = int(time.time() * 1000)
        stamped = [dict({k: v for k, v in p.items() if k != 'age_min'}, u=now - p['age_min'] * 60000) for p in payload.get('prices', [])]
        return status, ({'prices': stamped} if status == 200 else payload), tag
    return 404, {'error': 'not found'}


def fuel_db(method, path, q, body, headers=None):
    """The live statutory price table (PostgREST style): the stations of fuel_live.json inside the
    latitude/longitude bounds of the query, with the grade columns the select asks for, stamped
    now. Pages after the first (a Range header) are empty."""
    if path != '/rest/v1/fuel_stations':
        return 404, {'error': 'not found'}
    if (headers or {}).get('Range'):
        return 200, []
    bounds = {}
    for column in ('latitude', 'longitude'):
        for term in q.get(column, []):
            op, _, value = term.partition('.')
            bounds[(column, op)] = float(value)
    selected = set(c.strip() for c in q.get('select', [''])[0].split(','))
    now = int(time.time() * 1000)
    rows = []
    for station in load('fuel_live.json')['stations']:
        inside = all(
            (station[column] >= value) if op == 'gte' else (station[column] <= value)
            for (column, op), value in bounds.items())
        if inside:
            row = {k: v for k, v in station.items() if k != 'prices'}
            row.update({grade: price for grade, price in station['prices'].items() if grade in selected})
            row['updated_at'] = now
            rows.append(row)
    return 200, rows


def system_messages(method, path, q, body, headers=None):
    """The app's official system messages (data/system_messages.json), with ETags."""
    if path != '/api/system-messages':
        return 404, {'error': 'not found'}
    return with_etag({'messages': load('system_messages.json')['messages']}, headers)


def rig_specs(method, path, q, body, headers=None):
    """Rig dimensions by make and model (and category when given) from a small table."""
    if path != '/api/rig-specs/lookup' or method != 'POST':
        return 404, {'error': 'not found'}
    make, model = (body.get('make') or '').strip().lower(), (body.get('model') or '').strip().lower()
    category = (body.get('category') or '').strip().upper()
    for spec in load('rig_specs.json'):
        if spec['make'].lower() == make and spec['model'].lower() == model and category in ('', spec['category']):
            return 200, {'spec': spec, 'cached': False}
    return 404, {'error': 'No specs found for %s %s' % (body.get('make'), body.get('model'))}


def beta_reports(method, path, q, body, headers=None):
    if path == '/api/beta/report' and method == 'POST':
        store('api.beta-reports.example', 'reports', body)
        return 200, {'ok': True, 'id': len(stored('api.beta-reports.example', 'reports'))}
    return 404, {'error': 'not found'}


def guardian_api(method, path, q, body, headers=None):
    """Trip Guardian: contact verification by emailed code (kept in an outbox), then heartbeats,
    test alerts and pauses from the verified device, checked by its X-Device-Secret."""
    if method != 'POST':
        return 404, {'error': 'not found'}
    device = body.get('device_id', '')
    secret = (headers or {}).get('X-Device-Secret', '')
    with LOCK:
        devices = STORE.setdefault(('guardian-api.example', 'devices'), [{}])[0]
    if path == '/guardian/verify-contact':
        code = '%06d' % (int(hashlib.sha1((device + secret + body.get('contact_email', '')).encode()).hexdigest(), 16) % 1000000)
        devices[device] = {'secret': secret, 'code': code, 'verified': False, 'email': body.get('contact_email')}
        store('guardian-api.example', 'outbox', {'to': body.get('contact_email'), 'code': code})
        return 200, {'ok': True}
    known = devices.get(device) or next((d for d in devices.values() if d['secret'] == secret), None)
    if known is None or known['secret'] != secret:
        return 401, {'ok': False, 'error': 'Unknown device'}
    if path == '/guardian/confirm-contact':
        if body.get('code') != known['code']:
            return 400, {'ok': False, 'error': 'That code does not match'}
        known['verified'] = True
        return 200, {'ok': True}
    if not known['verified']:
        return 409, {'ok': False, 'error': 'Emergency contact not verified yet'}
    names = {'/guardian/heartbeat': 'heartbeats', '/guardian/test-alert': 'alerts', '/guardian/pause': 'pauses'}
    if path in names:
        store('guardian-api.example', names[path], body)
        return 200, {'ok': True}
    return 404, {'error': 'not found'}


def in_cells(cell, cells):
    return any(cell.startswith(c) or c.startswith(cell) for c in cells if c)


def uhf_beacons(method, parts, q, body, device):
    """UHF camp-yarn beacons: one a device, on air for four hours or until it goes off air."""
    with LOCK:
        beacons = STORE.setdefault(('community-api.example', 'uhf'), [{}])[0]
    now = datetime.datetime.now(datetime.timezone.utc)
    if method == 'GET':
        cells = q.get('cells', [''])[0].split(',')
        return 200, {'beacons': [b for b in beacons.values() if in_cells(b['geohash5'], cells)]}
    if parts[2:] == ['beacons', 'off-air']:
        beacons.pop(device, None)
        return 200, {'ok': True}
    beacons[device] = {'beacon_id': 'uhf-%s' % hashlib.sha1(device.encode()).hexdigest()[:8], 'geohash5': body.get('geohash5'),
                       'handle': body.get('handle'), 'uhf_channel': body.get('uhf_channel'), 'preset': body.get('preset'),
                       'updated_at': now.strftime('%Y-%m-%dT%H:%M:%SZ'),
                       'expires_at': (now + datetime.timedelta(hours=4)).strftime('%Y-%m-%dT%H:%M:%SZ')}
    return 200, {'beacon_id': beacons[device]['beacon_id']}


HARSH_WORDS = {'idiot': 'driver', 'idiots': 'drivers', 'moron': 'driver', 'morons': 'drivers'}


def telegraph(method, parts, q, body, device):
    """The Bush Telegraph board: posts by wide cell, a softer wording offered for harsh posts (422),
    hidden once three devices flag them."""
    with LOCK:
        posts = STORE.setdefault(('community-api.example', 'telegraph'), [])
    if method == 'GET':
        cells = q.get('cells', [''])[0].split(',')
        return 200, {'posts': [{k: v for k, v in p.items() if k != 'flags'} for p in posts
                               if p['geohash3'] in cells and len(p['flags']) < 3]}
    if len(parts) == 5 and parts[4] == 'flag':
        post = next((p for p in posts if p['post_id'] == parts[3]), None)
        if post is None:
            return 404, {'error': 'No such post'}
        post['flags'].add(device)
        return 200, {'ok': True}
    words = (body.get('message') or '').split()
    if any(w.lower().strip('.,!?') in HARSH_WORDS for w in words):
        softer = ' '.join(HARSH_WORDS.get(w.lower().strip('.,!?'), w) for w in words)
        return 422, {'error': 'Please keep it friendly', 'suggestion': softer}
    now = datetime.datetime.now(datetime.timezone.utc)
    post = {k: body.get(k) for k in ('geohash3', 'area_label', 'category', 'handle', 'message', 'parent_id')}
    post.update(post_id='tg-%d' % (len(posts) + 1), flags=set(), created_at=now.strftime('%Y-%m-%dT%H:%M:%SZ'),
                expires_at=(now + datetime.timedelta(days=3)).strftime('%Y-%m-%dT%H:%M:%SZ'))
    posts.append(post)
    return 200, {'post_id': post['post_id']}


def community_api(method, path, q, body, headers=None):
    """The community backend: UHF beacons, the Bush Telegraph, and CampMate help requests, posted
    with the exact pin, listed by geohash cell with a coarse position, claimed by other devices
    (the pin only when the owner has not locked it)."""
    device = (headers or {}).get('X-Device-Id', '')
    with LOCK:
        alerts = STORE.setdefault(('community-api.example', 'campmate'), [])
    parts = path.strip('/').split('/')  # api, campmate, alerts, [id, action]
    if parts[:2] == ['api', 'uhf']:
        return uhf_beacons(method, parts, q, body, device)
    if parts[:2] == ['api', 'telegraph']:
        return telegraph(method, parts, q, body, device)
    if parts[:3] != ['api', 'campmate', 'alerts']:
        return 404, {'error': 'not found'}
    if len(parts) == 3 and method == 'POST':
        now = datetime.datetime.now(datetime.timezone.utc)
        alert = dict(body, alert_id='cm-%d' % (len(alerts) + 1), owner=device, status='OPEN', claims=[],
                     max_claims=3, gps_unlocked=False, created_at=now.strftime('%Y-%m-%dT%H:%M:%SZ'),
                     expires_at=(now + datetime.timedelta(hours=6)).strftime('%Y-%m-%dT%H:%M:%SZ'))
        alerts.append(alert)
        return 200, {'alert_id': alert['alert_id']}
    if len(parts) == 3:
        cells = set((q.get('cells', [''])[0]).split(','))
        return 200, {'alerts': [dict({k: a.get(k) for k in ('alert_id', 'alert_type', 'geohash4', 'approx_area', 'uhf_channel',
                                                             'max_claims', 'created_at', 'expires_at')},
                                     coarse_lat=round(a['lat'], 1), coarse_lon=round(a['lon'], 1), claims_count=len(a['claims']))
                                for a in alerts if a['status'] == 'OPEN' and a['geohash4'] in cells]}
    alert = next((a for a in alerts if a['alert_id'] == parts[3]), None)
    if alert is None:
        return 404, {'error': 'No such request'}
    action = parts[4] if len(parts) > 4 else ''
    if action == 'claim':
        if device == alert['owner']:
            return 403, {'error': "You can't claim your own request"}
        if alert['status'] != 'OPEN' or len(alert['claims']) >= alert['max_claims']:
            return 409, {'error': 'Enough helpers are on the way'}
        alert['claims'].append({'device': device, 'handle': body.get('handle')})
        pin = not alert.get('solo_privacy_lock') or alert['gps_unlocked']
        return 200, dict({k: alert.get(k) for k in ('alert_id', 'alert_type', 'approx_area', 'handle', 'rig_summary',
                                                    'uhf_channel', 'contact_phone', 'solo_privacy_lock')},
                         exact_lat=alert['lat'] if pin else None, exact_lon=alert['lon'] if pin else None)
    if device != alert['owner']:
        return 403, {'error': 'Not your request'}
    if action == 'status':
        return 200, {'status': alert['status'], 'solo_privacy_lock': bool(alert.get('solo_privacy_lock')) and not alert['gps_unlocked']}
    if action == 'unlock-gps':
        alert['gps_unlocked'] = True
        return 200, {'ok': True}
    if action == 'resolve':
        alert['status'] = 'RESOLVED'
        return 200, {'ok': True}
    return 404, {'error': 'not found'}


def bom(method, path, q, body, headers=None):
    """The Bureau's state warning feeds as RSS, built from a small table of warnings per feed."""
    from xml.sax.saxutils import escape
    feed = path.rsplit('/', 1)[-1].split('.')[0]
    items = load('bom_warnings.json').get(feed)
    if not path.startswith('/fwo/') or items is None:
        return 404, {'error': 'not found'}
    now = datetime.datetime.now(datetime.timezone.utc).strftime('%a, %d %b %Y %H:%M:%S GMT')
    rss = ''.join('<item><title>%s</title><link>%s</link><description>%s</description><pubDate>%s</pubDate>'
                  '<guid>%s</guid></item>' % (escape(i['title']), escape(i['link']), escape(i['description']), now, escape(i['link']))
                  for i in items)
    return 200, '<?xml version="1.0"?><rss version="2.0"><channel><title>Warnings</title>%s</channel></rss>' % rss


# ---- place search (the app's worker, Photon, Nominatim) over one gazetteer ------------------

def gazetteer_matches(q):
    query = (q.get('q', [''])[0]).strip().lower()
    limit = int(q.get('limit', ['8'])[0])
    places = [p for p in load('gazetteer.json') if query and (p['name'].lower().startswith(query) or query in p['name'].lower())]
    if 'lat' in q and 'lon' in q:
        lat, lon = float(q['lat'][0]), float(q['lon'][0])
        places.sort(key=lambda p: km(lat, lon, p['lat'], p['lon']))
    return places[:limit]


def places_api(method, path, q, body, headers=None):
    if path != '/api/places/search':
        return 404, {'error': 'not found'}
    return 200, {'results': [{'id': 'gaz-' + p['postcode'], 'title': p['name'], 'subtitle': '%s %s' % (p['state'], p['postcode']),
                              'lat': p['lat'], 'lon': p['lon'], 'category': 'town', 'source': 'gazetteer'}
                             for p in gazetteer_matches(q)]}


def photon(method, path, q, body, headers=None):
    if path != '/api/':
        return 404, {'error': 'not found'}
    return 200, {'type': 'FeatureCollection', 'features': [
        {'type': 'Feature', 'geometry': {'type': 'Point', 'coordinates': [p['lon'], p['lat']]},
         'properties': {'name': p['name'], 'city': p['name'], 'state': p['state'], 'postcode': p['postcode'],
                        'countrycode': 'AU', 'osm_value': 'town'}} for p in gazetteer_matches(q)]}


def nominatim(method, path, q, body, headers=None):
    if path != '/search':
        return 404, {'error': 'not found'}
    return 200, [{'lat': str(p['lat']), 'lon': str(p['lon']), 'display_name': '%s, %s %s, Australia' % (p['name'], p['state'], p['postcode']),
                  'type': 'town', 'address': {'town': p['name'], 'state': p['state'], 'postcode': p['postcode'], 'country_code': 'au'}}
                 for p in gazetteer_matches(q)]


# ---- routing (OSRM's route service) --------------------------------------------------------

SPEED_MPS = {'driving': 80 / 3.6, 'car': 80 / 3.6, 'foot': 5 / 3.6, 'walking': 5 / 3.6}


def bearing(a, b):
    p1, p2 = math.radians(a[1]), math.radians(b[1])
    dl = math.radians(b[0] - a[0])
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return (math.degrees(math.atan2(y, x)) + 360) % 360


def turn_modifier(before, after):
    d = (after - before + 540) % 360 - 180
    if abs(d) < 15:
        return 'straight'
    side = 'right' if d > 0 else 'left'
    return ('slight ' if abs(d) < 45 else 'sharp ' if abs(d) > 135 else '') + side


def straight_leg(a, b, speed, with_steps, with_speed, arrive):
    """A leg from a to b (lon, lat) along the straight line, cut into pieces of about 2 km."""
    dist = km(a[1], a[0], b[1], b[0]) * 1000
    pieces = max(1, min(200, int(dist // 2000)))
    coords = [[a[0] + (b[0] - a[0]) * i / pieces, a[1] + (b[1] - a[1]) * i / pieces] for i in range(pieces + 1)]
    leg = {'distance': dist, 'duration': dist / speed, 'summary': '', 'steps': []}
    if with_speed:
        leg['annotation'] = {'speed': [round(speed, 1)] * pieces}
    if with_steps:
        leg['steps'].append({'distance': dist, 'duration': dist / speed, 'name': '', 'mode': 'driving',
                             'geometry': {'type': 'LineString', 'coordinates': coords},
                             'maneuver': {'type': 'depart', 'modifier': 'straight', 'location': a,
                                          'bearing_after': round(bearing(a, b))}})
        if arrive:
            leg['steps'].append({'distance': 0, 'duration': 0, 'name': '', 'mode': 'driving',
                                 'geometry': {'type': 'LineString', 'coordinates': [b, b]},
                                 'maneuver': {'type': 'arrive', 'modifier': 'straight', 'location': b}})
    return leg, coords


def route_through(points, speed, with_steps, with_speed):
    legs, line = [], []
    for i in range(len(points) - 1):
        leg, coords = straight_leg(points[i], points[i + 1], speed, with_steps, with_speed, i == len(points) - 2)
        if i > 0 and with_steps:  # the depart of a later leg is a turn at the waypoint
            step = leg['steps'][0]['maneuver']
            step['type'] = 'turn'
            step['modifier'] = turn_modifier(bearing(points[i - 1], points[i]), bearing(points[i], points[i + 1]))
        legs.append(leg)
        line += coords if not line else coords[1:]
    return {'distance': sum(l['distance'] for l in legs), 'duration': sum(l['duration'] for l in legs),
            'weight': sum(l['duration'] for l in legs), 'weight_name': 'routability',
            'geometry': {'type': 'LineString', 'coordinates': line}, 'legs': legs}


def osrm(method, path, q, body, headers=None):
    parts = path.strip('/').split('/')
    if len(parts) != 4 or parts[0] != 'route':
        return 400, {'code': 'InvalidUrl', 'message': 'URL string malformed'}
    profile = parts[2]
    try:
        points = [[float(v) for v in pair.split(',')] for pair in parts[3].split(';')]
    except ValueError:
        return 400, {'code': 'InvalidQuery', 'message': 'Query string malformed'}
    if len(points) < 2:
        return 400, {'code': 'InvalidQuery', 'message': 'Need at least two coordinates'}
    speed = SPEED_MPS.get(profile, SPEED_MPS['driving'])
    with_steps = q.get('steps', ['false'])[0] == 'true'
    with_speed = 'speed' in q.get('annotations', [''])[0]
    routes = [route_through(points, speed, with_steps, with_speed)]
    wanted = q.get('alternatives', ['false'])[0]
    extra = 0 if wanted == 'false' else 1 if wanted == 'true' else max(0, int(wanted) - 1)
    if len(points) == 2 and extra:
        # one alternative: a detour through a point set off to the side of the midpoint
        (x1, y1), (x2, y2) = points
        side = 0.15 * math.hypot(x2 - x1, y2 - y1)
        length = math.hypot(x2 - x1, y2 - y1) or 1
        via = [(x1 + x2) / 2 - (y2 - y1) / length * side, (y1 + y2) / 2 + (x2 - x1) / length * side]
        detour = route_through([points[0], via, points[1]], speed, with_steps, with_speed)
        # the via point is no waypoint: the two halves form one leg
        first, second = detour['legs']
        first['steps'] = first['steps'] + second['steps']
        for key in ('distance', 'duration'):
            first[key] += second[key]
        if with_speed:
            first['annotation']['speed'] += second['annotation']['speed']
        detour['legs'] = [first]
        routes.append(detour)
    if q.get('overview', ['simplified'])[0] == 'false':
        for r in routes:
            del r['geometry']
    waypoints = [{'name': '', 'location': pt} for pt in points]
    return 200, {'code': 'Ok', 'routes': routes, 'waypoints': waypoints}


def trails_api(method, path, q, body, headers=None):
    """The community trail library: submitted trails are stored and listed by distance from their
    first point (radiusKm, type)."""
    if path == '/api/trails/submit' and method == 'POST':
        points = body.get('points') or []
        if len(points) < 2 or len((body.get('name') or '').strip()) < 3:
            return 400, {'error': 'trail too short'}
        store('trails-api.example', 'trails', dict(body, id='trail-%d' % (len(stored('trails-api.example', 'trails')) + 1)))
        return 201, {'ok': True}
    if path == '/api/trails' and method == 'GET':
        lat, lon = float(q['lat'][0]), float(q['lon'][0])
        radius, kind = float(q.get('radiusKm', ['250'])[0]), q.get('type', [None])[0]
        found = []
        for t in stored('trails-api.example', 'trails'):
            pts = t['points']
            away = km(lat, lon, pts[0][0], pts[0][1])
            if away > radius or (kind and t['trail_type'] != kind):
                continue
            length = sum(km(a[0], a[1], b[0], b[1]) for a, b in zip(pts, pts[1:])) * 1000
            found.append({'id': t['id'], 'name': t['name'], 'trail_type': t['trail_type'], 'difficulty': t['difficulty'],
                          'notes': t['notes'], 'distance_m': round(length), 'distance_from_user_km': round(away, 2),
                          'points_json': json.dumps(pts)})
        found.sort(key=lambda t: t['distance_from_user_km'])
        return 200, {'trails': found[:int(q.get('limit', ['40'])[0])]}
    return 404, {'error': 'not found'}


def overpass(method, path, q, body, headers=None):
    """Overpass: the ways of data/overpass_ways.json (each one point) that match a query's
    way["key"~"a|b"](s,w,n,e) or way["key"="v"](s,w,n,e) filters."""
    query = q.get('data', [''])[0]
    found = []
    for key, op, values, box in re.findall(r'way\["(\w+)"(~|=)"([^"]*)"\]\(([^)]*)\)', query):
        s_, w, n, e = (float(v) for v in box.split(','))
        wanted = values.split('|') if op == '~' else [values]
        found += [{'type': 'way', 'id': way['id']} for way in load('overpass_ways.json')
                  if way['tags'].get(key) in wanted and s_ <= way['lat'] <= n and w <= way['lon'] <= e]
    return 200, {'elements': found[:1] if 'out ids 1' in query else found}


HANDLERS = {
    'downloads.cdn.example': brain_cdn,
    'sync-api.example': sync_api,
    'poi-api.example': poi_api,
    'portal-api.example': portal_api,
    'heartbeat.example': heartbeat,
    'updates.example': updates,
    'weather-api.example': weather_api,
    'api.open-meteo.com': open_meteo,
    'router.project-osrm.org': osrm,
    'overpass-api.de': overpass,
    'sync.example': sync_worker,
    'fuel-api.example': sync_worker,
    'fuel-db.example': fuel_db,
    'api.example': system_messages,
    'api.fuel-sync.example': sync_worker,
    'api.service.example': rig_specs,
    'api.beta-reports.example': beta_reports,
    'guardian-api.example': guardian_api,
    'community-api.example': community_api,
    'trails-api.example': trails_api,
    'www.bom.gov.au': bom,
    'places-api.example': places_api,
    'photon.komoot.io': photon,
    'nominatim.openstreetmap.org': nominatim,
}


def dispatch(host, method, target, raw_body, headers=None):
    parts = urlsplit(target)
    q = parse_qs(parts.query)
    try:
        body = json.loads(raw_body) if raw_body else {}
    except ValueError:
        body = {}
    with LOCK:
        LOG.append({'host': host, 'method': method, 'path': parts.path, 'query': parts.query, 'body': body,
                    'ifNoneMatch': (headers or {}).get('If-None-Match')})
    handler = HANDLERS.get(host)
    if host in FAILING:
        return 503, {'error': 'stand-in told to fail'}
    if handler is None:
        return 404, {'error': 'no stand-in for %s' % host}
    return handler(method, parts.path, q, body, headers or {})


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    tls_host = None

    def log_message(self, *args):
        pass

    def _body(self):
        n = int(self.headers.get('Content-Length') or 0)
        return self.rfile.read(n).decode('utf-8', 'replace') if n else ''

    def _reply(self, code, payload, extra=None):
        text = isinstance(payload, str)
        data = b'' if code == 304 else payload if isinstance(payload, bytes) \
            else payload.encode('utf-8') if text else json.dumps(payload).encode('utf-8')
        extra = dict(extra or {})
        self.send_response(code)
        for name, value in extra.items():
            self.send_header(name, value)
        if 'Content-Type' not in extra:
            self.send_header('Content-Type', 'application/rss+xml' if text else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _handle(self):
        raw = self._body()
        if self.tls_host is None and self.path.startswith('/_standin/'):
            control = urlsplit(self.path)
            with LOCK:
                if control.path == '/_standin/reset':
                    LOG.clear(); STORE.clear(); FAILING.clear()
                elif control.path == '/_standin/fail':
                    FAILING.update(parse_qs(control.query).get('host', []))
                elif control.path == '/_standin/stored':
                    a = parse_qs(control.query)
                    return self._reply(200, {'items': STORE.get((a['host'][0], a['name'][0]), [])})
                return self._reply(200, {'requests': list(LOG), 'failing': sorted(FAILING)})
        if self.tls_host is not None:
            host, target = self.tls_host, self.path
        else:  # plain-http proxy request with an absolute URI
            parts = urlsplit(self.path)
            host = parts.hostname or (self.headers.get('Host') or '').split(':')[0]
            target = parts.path + ('?' + parts.query if parts.query else '')
        self._reply(*dispatch(host, self.command, target, raw, self.headers))

    do_GET = do_POST = do_PUT = do_DELETE = _handle

    def do_CONNECT(self):
        host = self.path.split(':')[0]
        self.send_response(200, 'Connection Established')
        self.end_headers()
        self.wfile.flush()
        tls = self.server.tls_context.wrap_socket(self.connection, server_side=True)
        inner = type('TlsHandler', (Handler,), {'tls_host': host})
        inner(tls, self.client_address, self.server)
        self.close_connection = True


def init(directory):
    os.makedirs(directory, exist_ok=True)
    cert, key, trust = (os.path.join(directory, n) for n in ('cert.pem', 'key.pem', 'trust.p12'))
    if os.path.exists(trust):
        return
    san = ','.join('DNS:' + h for h in HOSTS)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                    '-subj', '/CN=hitchnav-standin', '-addext', 'subjectAltName=' + san,
                    '-keyout', key, '-out', cert], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'hitchnav-standin', '-file', cert,
                    '-keystore', trust, '-storetype', 'PKCS12', '-storepass', 'changeit'],
                   check=True, capture_output=True)


def properties(directory, port):
    trust = os.path.join(os.path.abspath(directory), 'trust.p12')
    return ' '.join([
        '-Dhttps.proxyHost=127.0.0.1', '-Dhttps.proxyPort=%d' % port,
        '-Dhttp.proxyHost=127.0.0.1', '-Dhttp.proxyPort=%d' % port,
        '-Djavax.net.ssl.trustStore=' + trust, '-Djavax.net.ssl.trustStorePassword=changeit',
        '-Djavax.net.ssl.trustStoreType=PKCS12'])


def serve(directory, port):
    init(directory)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(directory, 'cert.pem'), os.path.join(directory, 'key.pem'))
    server.tls_context = ctx
    with open(os.path.join(directory, 'server.pid'), 'w') as f:
        f.write(str(os.getpid()))
    server.serve_forever()


def main(argv):
    if len(argv) < 3 or argv[1] not in ('init', 'serve', 'start', 'stop'):
        print(__doc__)
        return 2
    cmd, directory = argv[1], argv[2]
    port = int(argv[argv.index('--port') + 1]) if '--port' in argv else DEFAULT_PORT
    if cmd == 'init':
        init(directory)
    elif cmd == 'serve':
        serve(directory, port)
    elif cmd == 'start':
        init(directory)
        subprocess.Popen([sys.executable, os.path.abspath(__file__), 'serve', directory, '--port', str(port)],
                         stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, start_new_session=True)
        for _ in range(100):
            try:
                socket.create_connection(('127.0.0.1', port), timeout=0.2).close()
                break
            except OSError:
                time.sleep(0.1)
        print(properties(directory, port))
    elif cmd == 'stop':
        pid_file = os.path.join(directory, 'server.pid')
        if os.path.exists(pid_file):
            try:
                os.kill(int(open(pid_file).read()), 15)
            except (OSError, ValueError):
                pass
            os.remove(pid_file)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))
