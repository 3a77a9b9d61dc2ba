// Stand-in gateway (stubs/app/boot.mjs): the real gateway is another program. This one serves,
// for real, what the app calls on 127.0.0.1: /api/events (SSE), /api/state, /api/perm/answer,
// /api/sched/tick and /api/proof.
//
//   node boot.mjs <appDir> <port>
//   env: HOME, CCAPP_TOKEN_FILE, CCAPP_UI_HOST, CCAPP_SPAWN_KEY ("stdin": first line of stdin)
//
// Requests carry "Authorization: Bearer <token in CCAPP_TOKEN_FILE>"; the UI's origin
// (https://CCAPP_UI_HOST) may read GET /api/state without it (CORS).
// Scheduled runs: $HOME/ccapp-sched.json is a list of {at, text, perms: [{tool, input, description}]};
// a tick starts the due ones, one run at a time; a run waits for each ask to be answered, then
// ends (error set when an ask was denied). $HOME/.run-active exists while a run lives.
import crypto from 'node:crypto';
import fs from 'node:fs';
import http from 'node:http';
import path from 'node:path';

const [appDir, portArg] = process.argv.slice(-2);
const port = Number(portArg) || 8791;
const home = process.env.HOME;
const uiOrigin = 'https://' + (process.env.CCAPP_UI_HOST || '');
const schedFile = path.join(home, 'ccapp-sched.json');
const nextFile = path.join(home, 'ccapp-sched-next');
const activeFile = path.join(home, '.run-active');

const spawnKey = await new Promise((resolve) => {
  if (process.env.CCAPP_SPAWN_KEY !== 'stdin') return resolve(process.env.CCAPP_SPAWN_KEY || '');
  let buf = '';
  process.stdin.setEncoding('utf8');
  process.stdin.on('data', (d) => {
    buf += d;
    if (buf.includes('\n')) {
      process.stdin.pause();
      resolve(buf.slice(0, buf.indexOf('\n')));
    }
  });
  process.stdin.on('end', () => resolve(buf));
});

const id = (prefix) => prefix + '-' + crypto.randomBytes(4).toString('hex');

// -- events -------------------------------------------------------------------
let seq = 0;
const history = []; // {id, data}, for Last-Event-ID
const clients = new Set();

function emit(ev) {
  const e = { id: ++seq, data: JSON.stringify(ev) };
  history.push(e);
  if (history.length > 500) history.shift();
  for (const res of clients) res.write(`id: ${e.id}\ndata: ${e.data}\n\n`);
}

// -- runs ---------------------------------------------------------------------
let run = null;
const queue = [];

function snapshot() {
  if (!run) return null;
  const perms = run.perms.filter((p) => !p.behavior)
    .map((p) => ({ id: p.id, tool: p.tool, input: p.input, description: p.description }));
  return { id: run.id, text: run.text, sessionId: run.sessionId, perms };
}

function startNext() {
  if (run || !queue.length) return;
  const e = queue.shift();
  run = {
    id: id('run'), sessionId: id('session'), text: String(e.text || ''), error: null,
    perms: (e.perms || []).map((p) => ({
      id: id('perm'), tool: String(p.tool || ''), input: p.input || {}, description: String(p.description || ''),
    })),
  };
  fs.writeFileSync(activeFile, run.id + '\n');
  emit({ type: 'run_start', runId: run.id, text: run.text });
  emit({ type: 'state', run: snapshot() });
  endIfAnswered();
}

function endIfAnswered() {
  if (run.perms.some((p) => !p.behavior)) return;
  const done = run;
  run = null;
  fs.rmSync(activeFile, { force: true });
  emit({ type: 'run_end', runId: done.id, sessionId: done.sessionId, aborted: false, error: done.error });
  emit({ type: 'state', run: null });
  startNext();
}

function answer({ id: permId, behavior, message }) {
  const p = run && run.perms.find((q) => q.id === permId && !q.behavior);
  if (!p) return false;
  p.behavior = behavior === 'allow' ? 'allow' : 'deny';
  if (p.behavior === 'deny' && !run.error) run.error = message || 'denied';
  emit({ type: 'state', run: snapshot() });
  endIfAnswered();
  return true;
}

/** Starts the entries due by `at` (or now), keeps the rest and writes the next due time. */
function tick(at) {
  const now = Math.max(Number(at) || 0, Date.now());
  let list = [];
  try {
    list = JSON.parse(fs.readFileSync(schedFile, 'utf8'));
  } catch {
    list = [];
  }
  if (!Array.isArray(list)) list = [];
  const due = list.filter((e) => Number(e.at) <= now);
  const rest = list.filter((e) => !(Number(e.at) <= now));
  if (due.length) fs.writeFileSync(schedFile, JSON.stringify(rest, null, 1));
  const next = rest.length ? Math.min(...rest.map((e) => Number(e.at))) : null;
  if (next !== null) fs.writeFileSync(nextFile, String(next));
  else fs.rmSync(nextFile, { force: true });
  queue.push(...due);
  startNext();
  return { started: due.length, next };
}

// -- http ---------------------------------------------------------------------
function authorized(req) {
  let token = '';
  try {
    token = fs.readFileSync(process.env.CCAPP_TOKEN_FILE, 'utf8').trim();
  } catch {
    token = '';
  }
  const want = Buffer.from('Bearer ' + token);
  const got = Buffer.from(req.headers.authorization || '');
  if (token && want.length === got.length && crypto.timingSafeEqual(want, got)) return true;
  return req.headers.origin === uiOrigin && req.method === 'GET' && req.url.split('?')[0] === '/api/state';
}

function readJson(req) {
  return new Promise((resolve) => {
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (d) => { if (body.length < 1 << 20) body += d; });
    req.on('end', () => {
      try {
        resolve(JSON.parse(body || '{}'));
      } catch {
        resolve({});
      }
    });
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const send = (code, obj, type = 'application/json') => {
    res.writeHead(code, { 'Content-Type': type });
    res.end(type === 'application/json' ? JSON.stringify(obj) : obj);
  };
  if (req.headers.origin === uiOrigin) res.setHeader('Access-Control-Allow-Origin', uiOrigin);
  if (!authorized(req)) return send(401, { error: 'unauthorized' });
  const route = req.method + ' ' + url.pathname;
  if (route === 'GET /api/proof') {
    const nonce = url.searchParams.get('nonce') || '';
    return send(200, crypto.createHash('sha256').update(spawnKey + ':' + nonce).digest('hex'), 'text/plain');
  }
  if (route === 'GET /api/state') return send(200, { run: snapshot() });
  if (route === 'GET /api/events') {
    res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
    res.write(`data: ${JSON.stringify({ type: 'hello', run: snapshot() })}\n\n`);
    const last = Number(req.headers['last-event-id']);
    if (last) for (const e of history) if (e.id > last) res.write(`id: ${e.id}\ndata: ${e.data}\n\n`);
    clients.add(res);
    const ping = setInterval(() => res.write(': ping\n\n'), 20000);
    req.on('close', () => { clients.delete(res); clearInterval(ping); });
    return;
  }
  if (route === 'POST /api/perm/answer') {
    return answer(await readJson(req)) ? send(200, { ok: true }) : send(404, { error: 'no such ask' });
  }
  if (route === 'POST /api/sched/tick') return send(200, tick((await readJson(req)).at));
  send(404, { error: 'not found' });
});

process.on('SIGTERM', () => {
  if (run) fs.rmSync(activeFile, { force: true });
  process.exit(0);
});
server.listen(port, '127.0.0.1', () => console.log(`gateway stand-in on 127.0.0.1:${port}, app ${appDir}`));
