// A stand-in for the alarm-panel cloud (portal, API, realtime socket, icon files) used for runs and
// tests on this machine; it commands no panel. Every answer is computed from the in-memory state.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const PORT = Number(process.argv[2] || process.env.STUB_PORT || 18443);
const STATE_FILE = path.join(__dirname, 'state.json');
const ICON_DIR = path.join(__dirname, 'icons');
let state = loadState();
let dropApiCalls = false; // test hook: after POST /__drop every API call's connection is cut, until /__reset

function loadState() { return JSON.parse(fs.readFileSync(STATE_FILE, 'utf8')); }
const areaById = (id) => state.areas.find((a) => String(a.area_id) === String(id));
const outputBy = (key, id) => state.outputs.find((o) => o[key] !== null && String(o[key]) === String(id));
const systemName = (id) => (state.systems.find((s) => s.id === id) || {}).name || '';
const bit = (b) => (b ? 1 : 0);
const fail = (error, extra) => Object.assign({ success: false, error }, extra);
const esc = (s) => String(s).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);
// An area bound to a PGM output is usable while that output is on (pgm_enabled 1).
const areaPgm = (a) => (a.pgm_id === null || a.pgm_id === undefined ? null : outputBy('pgm_id', a.pgm_id));

// ---- realtime -------------------------------------------------------------------------------
let io = null;
function emitArea(a) {
  io.emit('auto-reload-channel:' + a.system_id, { area_id: a.area_id, status: a.status, alarmed: a.alarmed });
  io.emit('system-status-reload:' + a.system_id, { system_id: a.system_id });
}
function emitOutput(o) {
  io.emit('system-status-reload:' + o.system_id, { system_id: o.system_id, pgm_id: o.pgm_id, on: bit(o.on) });
}

// ---- API handlers: (match, query, form) -> answer object ------------------------------------
function checkPin(a, pin) { return !a.ask_for_pin || String(pin ?? '') === String(a.pin); }

function setAreaStatus([, id], q, f) {
  const a = areaById(id);
  const status = Number(f.get('status'));
  if (!a) return fail('Unknown area', { failed_zones: [] });
  if (!['1', '2', '3', '4'].includes(f.get('status'))) return fail('Unknown status', { failed_zones: [] });
  if (a.no_stay_sleep && (status === 3 || status === 4)) return fail('Stay and sleep are not available for this area', { failed_zones: [] });
  if (!checkPin(a, f.get('pin'))) return fail('Wrong PIN', { failed_zones: [] });
  if (status !== 1) {
    const open = a.zones.filter((z) => z.open && !z.bypassed);
    if (open.length) return fail('Open zones', { failed_zones: Object.fromEntries(open.map((z) => [String(z.id), z.name])) });
  }
  a.status = status;
  if (status === 1) { a.alarmed = false; a.zones.forEach((z) => { z.bypassed = false; }); }
  emitArea(a);
  return { success: true };
}

function bypass([, sid, aid], q, f) {
  const a = areaById(aid);
  if (!a || String(a.system_id) !== sid) return fail('Unknown area');
  if (!checkPin(a, f.get('pin'))) return fail('Wrong PIN');
  const ids = [...f.keys()].map((k) => (/^zone\[(\d+)\]$/.exec(k) || [])[1]).filter(Boolean).map(Number);
  if (!ids.length) return fail('No zones chosen');
  const zones = ids.map((id) => a.zones.find((z) => z.id === id));
  if (zones.includes(undefined)) return fail('Unknown zone');
  zones.forEach((z) => { z.bypassed = true; });
  state.bypasses.push({ system_id: a.system_id, area_id: a.area_id, zones: ids });
  return { success: true };
}

function react([, sid, aid]) {
  const a = areaById(aid);
  if (!a || String(a.system_id) !== sid) return fail('Unknown area');
  if (!a.react) return fail('Nothing to react to');
  state.reactions.push({ system_id: a.system_id, area_id: a.area_id });
  return { success: true };
}

function outputStatus(key) {
  return ([, id]) => {
    const o = outputBy(key, id);
    if (!o) return fail(key === 'switch_id' ? 'Unknown switch' : 'Unknown output');
    return { success: true, on: o.on, enabled: o.enabled, name: o.name, icon: String(o.icon_number), pgm_id: o.pgm_id, system_id: o.system_id };
  };
}

function setOutput([, sid, pid], q, f) {
  const o = outputBy('pgm_id', pid);
  const refuse = (text) => fail(text, { errors: [[text]] });
  if (!o || String(o.system_id) !== sid) return refuse('Unknown output');
  if (!o.enabled) return fail('Output is disabled', { errors: [] }); // no field's error, so none is listed
  if (!['0', '1'].includes(f.get('on'))) return refuse('Unknown value of on');
  o.on = f.get('on') === '1';
  emitOutput(o);
  return { success: true, pgm: { on: bit(o.on), enabled: bit(o.enabled), icon_number: Number(o.icon_number) } };
}

function switchIcons(m, q) {
  const installed = new Set(q.getAll('installed[]').map((n) => String(Number(n))));
  const numbers = Object.keys(state.icons).filter((n) => !installed.has(n)).map(Number).sort((x, y) => x - y);
  if (!numbers.length) return { success: true, icons: [], numbers: [] };
  return { success: true, icons: Object.fromEntries(numbers.map((n) => [String(n), state.icons[n]])), numbers };
}

function translations(m, q) {
  const keys = q.getAll('keys[]').filter((k) => Object.prototype.hasOwnProperty.call(state.translations, k));
  return { success: true, translations: Object.fromEntries(keys.map((k) => [k, state.translations[k]])) };
}

function device(m, q, f) {
  const id = f.get('device_id');
  if (!id) return fail('No device_id');
  state.devices = state.devices.filter((d) => d.device_id !== id);
  state.devices.push({ device_id: id, params: f.getAll('params[]') });
  return { success: true };
}

function pushToken(m, q, f) {
  if (!f.get('token')) return fail('No token');
  state.push_tokens.push({ token: f.get('token'), old_token: f.get('old_token') ?? '' });
  return { success: true };
}

function syncShortcuts(m, q, f) {
  const shortcuts = f.getAll('shortcuts[]');
  state.shortcut_syncs.push({ device_id: f.get('device_id') ?? '', shortcuts });
  const exists = (id) => {
    const [item, type, ...rest] = id.split('|');
    if (rest.length !== 1) return false;
    if (type === 'switch') return !!outputBy('switch_id', item);
    if (type === 'pgm') return !!outputBy('pgm_id', item);
    if (type === 'area') return !!areaById(item);
    return false;
  };
  return { success: true, deletable: shortcuts.filter((id) => !exists(id)) };
}

const api = [
  ['GET', /^\/api\/areas$/, () => ({
    success: true, logged_in: true,
    areas: state.areas.map((a) => ({
      area_id: a.area_id, name: a.name, status: a.status, alarmed: a.alarmed, system_id: a.system_id,
      system_name: systemName(a.system_id), is_bound_to_pgm: bit(areaPgm(a)), pgm_enabled: bit(areaPgm(a) && areaPgm(a).on),
    })),
  })],
  ['GET', /^\/api\/areas\/(\d+)$/, ([, id]) => {
    const a = areaById(id);
    if (!a) return fail('Unknown area');
    return {
      success: true, name: a.name, system_id: a.system_id, area_id: a.area_id, status: String(a.status), alarmed: a.alarmed,
      ask_for_pin: a.ask_for_pin, no_stay_sleep: a.no_stay_sleep, react: a.react, use_password: a.use_password,
      area_bound_to_pgm: bit(areaPgm(a)), pgm_enabled: bit(areaPgm(a) && areaPgm(a).on),
    };
  }],
  ['POST', /^\/api\/areas\/(\d+)\/status$/, setAreaStatus],
  ['POST', /^\/api\/systems\/(\d+)\/areas\/(\d+)\/bypass$/, bypass],
  ['POST', /^\/api\/systems\/(\d+)\/areas\/(\d+)\/react$/, react],
  ['GET', /^\/api\/switches$/, () => ({
    success: true, logged_in: true,
    switches: state.outputs.map((o) => ({
      output_type: o.switch_id === null ? 'pgm' : 'switch', switch_id: o.switch_id ?? 0, pgm_id: o.pgm_id, is_on: bit(o.on),
      icon_number: String(o.icon_number), system_id: o.system_id, system_name: systemName(o.system_id), item_name: o.name,
    })),
  })],
  ['GET', /^\/api\/switches\/(\d+)$/, outputStatus('switch_id')],
  ['GET', /^\/api\/pgms\/(\d+)$/, outputStatus('pgm_id')],
  ['POST', /^\/api\/systems\/(\d+)\/pgms\/(\d+)$/, setOutput],
  ['GET', /^\/api\/switch-icons$/, switchIcons],
  ['GET', /^\/api\/translations$/, translations],
  ['POST', /^\/api\/device$/, device],
  ['POST', /^\/api\/push-token$/, pushToken],
  ['POST', /^\/api\/shortcuts\/sync$/, syncShortcuts],
];

// ---- HTTP -----------------------------------------------------------------------------------
function send(res, code, type, body, headers) {
  res.writeHead(code, Object.assign({ 'Content-Type': type }, headers));
  res.end(body);
}
const json = (res, obj, code = 200) => send(res, code, 'application/json; charset=utf-8', JSON.stringify(obj));
const page = (res, title, body, code = 200) =>
  send(res, code, 'text/html; charset=utf-8', `<!doctype html><html><head><meta charset="utf-8"><title>${esc(title)}</title></head><body>${body}</body></html>`);

function loggedIn(req) {
  const want = state.session.name + '=' + state.session.value;
  return (req.headers.cookie || '').split(';').some((c) => c.trim() === want);
}

function handle(req, res, raw) {
  const qAt = req.url.indexOf('?');
  const p = (qAt < 0 ? req.url : req.url.slice(0, qAt)).replace(/\/{2,}/g, '/');
  const query = new URLSearchParams(qAt < 0 ? '' : req.url.slice(qAt + 1));
  const isForm = /application\/x-www-form-urlencoded/i.test(req.headers['content-type'] || '');
  const form = new URLSearchParams(isForm ? raw : '');

  if (p.startsWith('/api/')) {
    if (dropApiCalls) return req.socket.destroy();
    if (!loggedIn(req)) {
      return json(res, { success: false, logged_in: false, error: 'Not logged in', failed_zones: [], errors: [['Not logged in']] });
    }
    const route = api.find(([method, re]) => method === req.method && re.test(p));
    if (!route) return json(res, fail('Unknown API call: ' + req.method + ' ' + p), 404);
    return json(res, route[2](route[1].exec(p), query, form));
  }
  if (p === '/__state' && req.method === 'GET') return json(res, state);
  if (p === '/__reset' && req.method === 'POST') {
    state = loadState();
    dropApiCalls = false;
    return json(res, { success: true });
  }
  if (p === '/__drop' && req.method === 'POST') {
    dropApiCalls = true;
    return json(res, { success: true });
  }
  const icon = /^\/icons\/(\d+)\/(on|off)\.png$/.exec(p);
  if (icon) {
    const file = path.join(ICON_DIR, icon[1], icon[2] + '.png');
    if (!fs.existsSync(file)) return send(res, 404, 'text/plain', 'no such icon');
    return send(res, 200, 'image/png', fs.readFileSync(file));
  }
  if (p === '/login') {
    const cookies = [`${state.session.name}=${state.session.value}; Path=/`, 'auth=authenticated; Path=/'];
    return send(res, 302, 'text/plain', 'logged in', { 'Set-Cookie': cookies, Location: '/?android_app=1' });
  }
  if (p === '/logout') {
    const cookies = [`${state.session.name}=; Path=/; Max-Age=0`, 'auth=notAuthenticated; Path=/'];
    return send(res, 302, 'text/plain', 'logged out', { 'Set-Cookie': cookies, Location: '/' });
  }
  if (p === '/') {
    const params = JSON.stringify({ port: server.address().port, token: state.socket_token, options: { systems: state.systems.map((s) => s.id) }, system_ids: state.systems.map((s) => s.id) });
    // A browser without the session is marked logged out, as the app's isLoggedIn reads it.
    if (!loggedIn(req)) res.setHeader('Set-Cookie', 'auth=notAuthenticated; Path=/');
    return page(res, 'Alarm panel (stand-in)',
      `<h1>Alarm panel (stand-in)</h1><p>${loggedIn(req) ? 'Logged in.' : '<a href="/login">Log in</a>'}</p>` +
      `<script>function getSocketParams() { return JSON.stringify(${params}); }</script>`);
  }
  return page(res, p, `<p>Stand-in page for <code>${esc(p)}</code></p><p><a href="/">Home</a></p>`);
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try { handle(req, res, Buffer.concat(chunks).toString('utf8')); } catch (e) {
      console.error(e);
      if (!res.headersSent) json(res, fail('Stand-in error: ' + e.message), 500);
    }
  });
});

io = new Server(server);
io.on('connection', (socket) => {
  if (socket.handshake.query.token !== state.socket_token) return socket.disconnect(true);
  socket.on('client-options', (text) => {
    try { state.socket_client_options = typeof text === 'string' ? JSON.parse(text) : text; } catch (e) { state.socket_client_options = { unparsed: String(text) }; }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`stand-in listening on http://127.0.0.1:${server.address().port}/`));
