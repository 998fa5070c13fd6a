// Stand-in for the app's Node core (the real one is not part of this repository). It listens on
// 127.0.0.1:7979, writes a random key to <data>/cong.key and refuses every call without it in
// X-VSM-Key. POST /api/feed takes live events (comment, gift, donate, follow, share, join) and
// songs; the core turns them into speech items, overlay toasts and music wants, and keeps the
// voice, music and overlay settings that the app reads and changes. The three wait calls and
// /api/speak/next are long polls that answer when something changed or with 204 after 25 s.
import crypto from 'node:crypto';
import fs from 'node:fs';
import http from 'node:http';
import path from 'node:path';

const data = process.argv[3];
fs.mkdirSync(data, { recursive: true });
const key = crypto.randomBytes(24).toString('hex');
fs.writeFileSync(path.join(data, 'cong.key'), key + '\n');

const voice = { rate: 100, vol: 100, chat: { on: true, withName: true } };
const music = { vol: 12, on: true, showName: true };
const cfg = { bubble: true, toast: true, size: 'vua', style: 'gon', pos: 'tl', sec: 4 };
const queue = []; // speech items waiting
const songs = []; // songs waiting, the first one is current
const cmds = []; // recent controls, each tagged with the seq it made
const toasts = []; // recent toasts, likewise
let seq = 1;
let paused = false;
let lastId = 0;
let songKey = 1;
let handedOut = null; // last item given to the app, until it reports the end
let current = null; // item the app reports as sounding

// The session's tallies; the app deletes buoi.json when the user turns it off.
const buoiFile = path.join(data, 'buoi.json');
const buoi = fs.existsSync(buoiFile) ? JSON.parse(fs.readFileSync(buoiFile, 'utf8')) : { xu: 0 };

const waiters = new Set();
function changed() {
  seq++;
  setImmediate(() => [...waiters].forEach((w) => w()));
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(body === undefined ? '' : JSON.stringify(body));
}

// Answers at once when ready() holds, else when a change makes it hold, else 204 after 25 s.
function hold(res, ready, reply) {
  const done = () => { waiters.delete(check); clearTimeout(timer); };
  const check = () => {
    if (!ready()) return;
    done();
    send(res, 200, reply());
  };
  const timer = setTimeout(() => { done(); send(res, 204); }, 25000);
  waiters.add(check);
  res.on('close', done);
  check();
}

function say(text, kind, url) {
  if (!text) return;
  queue.push({ id: String(++lastId), text, url: url || '', kind });
}

function toast(t) {
  toasts.push({ seq: seq + 1, t });
  if (toasts.length > 6) toasts.shift();
}

// A gift picture given as a file path is cached under anh-qua by the first 20 hex digits of its
// SHA-256, which is the key the overlay looks up.
function cacheImage(file) {
  if (!file) return '';
  const bytes = fs.readFileSync(file);
  const name = crypto.createHash('sha256').update(bytes).digest('hex').slice(0, 20);
  fs.mkdirSync(path.join(data, 'anh-qua'), { recursive: true });
  fs.writeFileSync(path.join(data, 'anh-qua', name + '.img'), bytes);
  return name;
}

function feed(ev) {
  const who = ev.user || 'Một bạn';
  switch (ev.type) {
    case 'comment':
      if (voice.chat.on) say(voice.chat.withName ? `${who} nói: ${ev.text}` : ev.text, 'chat', ev.url);
      break;
    case 'gift': {
      const sl = Math.max(1, Number(ev.count) || 1);
      const xu = (Number(ev.coins) || 0) * sl;
      buoi.xu += xu;
      say(`Cảm ơn ${who} đã tặng ${sl} ${ev.gift}`, 'gift');
      toast({ kind: 'gift', text: `${who} tặng ${ev.gift}`, ten: who, qua: ev.gift, sl, xu,
        anh: cacheImage(ev.image), sub: `${xu} xu` });
      break;
    }
    case 'donate':
      say(`Cảm ơn ${who} đã ủng hộ ${ev.amount}`, 'donate');
      toast({ kind: 'donate', text: `${who} ủng hộ ${ev.amount}`, sub: ev.text || '' });
      break;
    case 'follow':
      say(`Cảm ơn ${who} đã theo dõi`, 'follow');
      toast({ kind: 'follow', text: `${who} đã theo dõi` });
      break;
    case 'share':
      say(`Cảm ơn ${who} đã chia sẻ`, 'share');
      toast({ kind: 'share', text: `${who} đã chia sẻ phiên live` });
      break;
    case 'join':
      toast({ kind: 'join', text: `Chào ${who}` });
      break;
    case 'song':
      if (!ev.url) throw new Error('song needs url');
      // A song that becomes current gets a new key: the player keeps the silent key's silence.
      if (!songs.length) songKey++;
      songs.push({ name: ev.name || path.basename(ev.url), url: ev.url, loop: !!ev.loop, pos: 0 });
      break;
    default:
      throw new Error('unknown event ' + ev.type);
  }
  buoi[ev.type] = (buoi[ev.type] || 0) + 1;
  fs.writeFileSync(buoiFile, JSON.stringify(buoi));
  console.log('nhận', ev.type, ev.user || ev.name || '');
}

function control(c) {
  if (c.cmd === 'skip') {
    c.id = c.id || (current ? current.id : '');
  } else if (c.cmd === 'pause') {
    // The item being cut is read again after resume, under a new id: the app skips a cut id.
    if (!paused && handedOut) queue.unshift({ ...handedOut, id: String(++lastId) });
    paused = true;
  } else if (c.cmd === 'resume') {
    paused = false;
  } else if (c.cmd === 'clear') {
    queue.length = 0;
  } else {
    throw new Error('unknown cmd ' + c.cmd);
  }
  cmds.push({ seq: seq + 1, cmd: c.cmd, id: c.id || '' });
  if (cmds.length > 20) cmds.shift();
  console.log('lệnh', c.cmd, c.id || '');
}

function musicReport(r) {
  const song = songs[0];
  if (!song || r.key !== songKey) return;
  song.pos = r.pos;
  song.dur = r.dur;
  if ((r.ended && !song.loop) || r.error) {
    console.log(r.error ? 'không phát được' : 'hết bài', song.name);
    songs.shift();
    songKey++;
  }
}

function merge(into, body, names) {
  for (const n of names) if (body[n] !== undefined) into[n] = body[n];
}

const routes = {
  'GET /api/speak/next': (q, res) => hold(res, () => !paused && queue.length > 0, () => {
    handedOut = queue.shift();
    changed();
    return { ...handedOut, vol: voice.vol, rate: voice.rate };
  }),
  'POST /api/speak/now': (b) => {
    if (b.state === 'start') {
      current = b;
      console.log('đang đọc:', b.text);
    } else {
      if (current && current.id === b.id) current = null;
      if (handedOut && handedOut.id === b.id) handedOut = null;
    }
  },
  'GET /api/ctl/wait': (q, res) => hold(res, () => seq !== q, () => ({
    seq, paused, cmds: cmds.filter((c) => q >= 0 && c.seq > q).map(({ cmd, id }) => ({ cmd, id })),
  })),
  'POST /api/ctl': control,
  'GET /api/music/want': (q, res) => hold(res, () => seq !== q, () => {
    const song = songs[0];
    return { seq, key: songKey, url: song ? song.url : '', playing: music.on && !!song,
      loop: song ? song.loop : false, vol: music.vol, pos: song ? song.pos : 0 };
  }),
  'POST /api/music/report': musicReport,
  'GET /api/music': () => music,
  'POST /api/music': (b) => merge(music, b, ['vol', 'on', 'showName']),
  'GET /api/state': () => ({ voice }),
  'POST /api/voice': (b) => {
    merge(voice, b, ['vol', 'rate']);
    merge(voice.chat, b.chat || {}, ['on', 'withName']);
  },
  'GET /api/ov/wait': (q, res) => hold(res, () => seq !== q, () => {
    const song = songs[0];
    return { seq, cfg, paused, wait: queue.length,
      song: song && music.on && music.showName ? song.name : '',
      toasts: toasts.filter((t) => t.seq > q).map((t) => t.t) };
  }),
  'POST /api/ov': (b) => merge(cfg, b, ['bubble', 'toast', 'size', 'style', 'pos', 'sec']),
  'POST /api/feed': feed,
};

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const route = routes[req.method + ' ' + url.pathname];
  if (req.headers['x-vsm-key'] !== key) return send(res, 401, { error: 'key' });
  if (!route) return send(res, 404, { error: 'not found' });
  if (req.method === 'GET') {
    const q = Number(url.searchParams.get('seq') ?? 0);
    const out = route(q, res);
    if (out !== undefined) send(res, 200, out);
    return;
  }
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    try {
      route(JSON.parse(body || '{}'));
    } catch (e) {
      return send(res, 400, { error: String(e.message) });
    }
    changed();
    send(res, 200, { ok: true });
  });
}).listen(7979, '127.0.0.1', () => console.log('lõi sẵn sàng trên 127.0.0.1:7979'));
