// A stand-in for the ValvoLix site's JSON API, for running the app here (the real site can't be had).
// Start it with `node stubs/site.js [port]` (Node 20, no npm packages); it listens on 127.0.0.1 only
// and keeps everything in memory. The jobs it starts with come from stubs/jobs.json: whoever signs up
// with a job's owner email acts as its owner.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

const users = new Map(); // email -> {email, password, name}
const sessions = new Map(); // session_token -> email
let lastId = 0;
const newId = () => String(++lastId);
const jobs = JSON.parse(fs.readFileSync(path.join(__dirname, 'jobs.json'), 'utf8')).map((j) => ({
  id: newId(), title: j.title, area: j.area, description: j.description, owner: j.owner.toLowerCase(), status: 'open',
}));
const offers = []; // {id, jobId, provider, amount, proposal, status}
const bookings = []; // {id, title, owner, provider}
const messages = []; // {bookingId, from, body}, oldest first
const alerts = []; // {id, to, title, body, read}

class Refused extends Error {
  constructor(code, message) { super(message); this.code = code; }
}
const refuse = (code, message) => { throw new Refused(code, message); };
const alert = (to, title, body) => alerts.push({ id: newId(), to, title, body, read: false });
const nameOf = (email) => (users.has(email) ? users.get(email).name : email);

function startSession(email) {
  const token = crypto.randomBytes(24).toString('hex');
  sessions.set(token, email);
  const { name } = users.get(email);
  return { token, body: { token, user: { email, name } } };
}

function signUp(b) {
  const email = String(b.email || '').trim().toLowerCase();
  if (!email.includes('@')) refuse(400, 'Enter a valid email');
  if (users.has(email)) refuse(422, 'That email already has an account');
  if (typeof b.password !== 'string' || b.password.length < 8) refuse(400, 'Use a password of at least 8 characters');
  users.set(email, { email, password: b.password, name: String(b.name || '').trim() || email.split('@')[0] });
  return startSession(email);
}

function signIn(b) {
  const user = users.get(String(b.email || '').trim().toLowerCase());
  if (!user || user.password !== b.password) refuse(401, 'Wrong email or password');
  return startSession(user.email);
}

function findJob(id) {
  return jobs.find((j) => j.id === String(id)) || refuse(404, 'Job not found');
}

function bookingOf(me, id) {
  const booking = bookings.find((b) => b.id === String(id)) || refuse(404, 'Booking not found');
  if (booking.owner !== me && booking.provider !== me) refuse(403, 'This booking is not yours');
  return booking;
}

const ops = {
  home(me) {
    return {
      jobs: jobs.filter((j) => j.owner === me || j.status === 'open')
        .map(({ id, title, area, status }) => ({ id, title, area, status })),
      bookings: bookings.filter((b) => b.owner === me || b.provider === me).map(({ id, title }) => ({ id, title })),
    };
  },
  job(me, b) {
    const job = findJob(b.id);
    const mine = job.owner === me;
    return {
      job: { id: job.id, title: job.title, area: job.area, status: job.status, description: job.description, mine },
      offers: offers.filter((o) => o.jobId === job.id && (mine || o.provider === me)).map((o) => ({
        id: o.id, providerName: nameOf(o.provider), amount: o.amount, proposal: o.proposal, status: o.status,
      })),
    };
  },
  offer(me, b) {
    const job = findJob(b.jobId);
    if (job.status !== 'open') refuse(409, 'This job is no longer open');
    if (job.owner === me) refuse(403, 'You cannot price your own job');
    const amount = Number(b.amount);
    if (!(amount > 0)) refuse(400, 'Enter a price above 0');
    offers.push({ id: newId(), jobId: job.id, provider: me, amount, proposal: String(b.proposal || ''), status: 'submitted' });
    alert(job.owner, 'New offer', `${nameOf(me)} offers AED ${amount} for ${job.title}`);
    return { ok: true };
  },
  accept(me, b) {
    const offer = offers.find((o) => o.id === String(b.offerId)) || refuse(404, 'Offer not found');
    const job = findJob(offer.jobId);
    if (job.owner !== me) refuse(403, 'Only the job\'s owner can accept an offer');
    if (offer.status !== 'submitted') refuse(409, 'This offer can no longer be accepted');
    for (const o of offers) if (o.jobId === job.id && o.status === 'submitted') o.status = 'declined';
    offer.status = 'accepted';
    job.status = 'booked';
    const booking = { id: newId(), title: job.title, owner: me, provider: offer.provider };
    bookings.push(booking);
    alert(offer.provider, 'Offer accepted', `${nameOf(me)} booked you for ${job.title}`);
    return { booking: { id: booking.id, title: booking.title } };
  },
  messages(me, b) {
    const booking = bookingOf(me, b.id);
    return {
      messages: messages.filter((m) => m.bookingId === booking.id).map((m) => ({ body: m.body, mine: m.from === me })),
    };
  },
  send(me, b) {
    const booking = bookingOf(me, b.id);
    const body = String(b.body || '').trim();
    if (!body) refuse(400, 'Write a message first');
    messages.push({ bookingId: booking.id, from: me, body });
    alert(booking.owner === me ? booking.provider : booking.owner, `Message about ${booking.title}`, `${nameOf(me)}: ${body}`);
    return { ok: true };
  },
  alerts(me) {
    return { alerts: alerts.filter((a) => a.to === me).map(({ id, title, body, read }) => ({ id, title, body, read })) };
  },
};

function answer(req, raw) {
  if (req.method !== 'POST') refuse(405, 'Use POST');
  let body;
  try { body = JSON.parse(raw); } catch (e) { refuse(400, 'Send a JSON object'); }
  if (!body || typeof body !== 'object' || Array.isArray(body)) refuse(400, 'Send a JSON object');
  if (req.url === '/api/auth/sign-up/email') return signUp(body);
  if (req.url === '/api/auth/sign-in/email') return signIn(body);
  if (req.url !== '/api/mobile') refuse(404, 'Not found');
  const cookie = (req.headers.cookie || '').split(';').map((c) => c.trim()).find((c) => c.startsWith('session_token='));
  const me = cookie && sessions.get(cookie.slice('session_token='.length));
  if (!me) refuse(401, 'Sign in first');
  if (!Object.prototype.hasOwnProperty.call(ops, body.op)) refuse(400, 'Unknown op');
  return { body: ops[body.op](me, body) };
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    let status = 200;
    let reply;
    try {
      reply = answer(req, raw);
    } catch (e) {
      status = e instanceof Refused ? e.code : 500;
      reply = { body: { message: e.message } };
    }
    const headers = { 'Content-Type': 'application/json' };
    if (reply.token) headers['Set-Cookie'] = `session_token=${reply.token}; Path=/; HttpOnly`;
    res.writeHead(status, headers);
    res.end(JSON.stringify(reply.body));
  });
});

server.listen(Number(process.argv[2]) || 8080, '127.0.0.1', () => {
  console.log(`ValvoLix site stand-in on http://127.0.0.1:${server.address().port}`);
});
