// Stand-in back end for the cookbook app, one process on this machine: the real parse-server
// (Parse classes and cloud.js) on PostgreSQL at /parse, an SMS code service standing in for the
// SMS provider at /sms, a Qiniu form-upload service standing in for Qiniu's upload host at /, and
// the ad SDK's config and event services (adsdk.js); the ad service is mounted from adservice.js.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const express = require('express');
const multer = require('multer');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PORT || 1337);
const publicUrl = process.env.PUBLIC_URL || `http://localhost:${port}`;
// Read by cloud.js too: it signs upload tokens that the upload service below checks.
process.env.QINIU_ACCESS_KEY = process.env.QINIU_ACCESS_KEY || 'cookbook-access-key';
process.env.QINIU_SECRET_KEY = process.env.QINIU_SECRET_KEY || 'cookbook-secret-key';
process.env.QINIU_BUCKET = process.env.QINIU_BUCKET || 'cookbook';
const uploadDir = path.join(__dirname, 'uploads');

const app = express();

// SMS: a 4-digit code per phone number, printed to this log as the phone's inbox.
const smsCodes = new Map();
app.use('/sms', express.json());
app.post('/sms/send', (req, res) => {
  const { zone, phone } = req.body || {};
  if (!zone || !phone) {
    return res.status(400).json({ error: 'zone and phone are required' });
  }
  const code = String(crypto.randomInt(10000)).padStart(4, '0');
  smsCodes.set(`${zone}-${phone}`, code);
  console.log(`SMS to +${zone} ${phone}: your code is ${code}`);
  res.json({ ok: true });
});
// The phone's inbox: the last code sent to that number.
app.get('/sms/inbox', (req, res) => {
  const code = smsCodes.get(`${req.query.zone}-${req.query.phone}`);
  if (!code) {
    return res.status(404).json({ error: 'no code sent to this phone' });
  }
  res.json({ code });
});
// A right code is used up; a wrong one leaves the sent code in place.
app.post('/sms/check', (req, res) => {
  const { zone, phone, code } = req.body || {};
  const id = `${zone}-${phone}`;
  const ok = code !== undefined && smsCodes.get(id) === String(code);
  if (ok) {
    smsCodes.delete(id);
  }
  res.json({ ok });
});

// Qiniu: zone query that points the SDK's up host here, and the form upload (token, key, file).
app.get('/v2/query', (req, res) => {
  const here = { main: [publicUrl.replace(/^https?:\/\//, '')] };
  res.json({ ttl: 86400, up: { acc: here, src: here, old_acc: { main: [] }, old_src: { main: [] } } });
});
app.post('/', multer({ storage: multer.memoryStorage() }).single('file'), (req, res) => {
  res.set('X-Reqid', crypto.randomUUID());
  const [accessKey, sign, encodedPolicy] = String((req.body || {}).token).split(':');
  const expected = crypto.createHmac('sha1', process.env.QINIU_SECRET_KEY)
    .update(encodedPolicy || '').digest('base64').replace(/\+/g, '-').replace(/\//g, '_');
  let policy = {};
  try {
    policy = JSON.parse(Buffer.from(encodedPolicy, 'base64').toString());
  } catch (e) {
    policy = {};
  }
  const [bucket, scopeKey] = String(policy.scope).split(':');
  if (accessKey !== process.env.QINIU_ACCESS_KEY || sign !== expected
      || bucket !== process.env.QINIU_BUCKET || !(policy.deadline * 1000 > Date.now())) {
    return res.status(401).json({ error: 'bad token' });
  }
  const key = req.body.key || scopeKey;
  if (!scopeKey || key !== scopeKey || path.basename(key) !== key) {
    return res.status(403).json({ error: 'key doesn\'t match with scope' });
  }
  if (!req.file) {
    return res.status(400).json({ error: 'file is empty' });
  }
  fs.mkdirSync(uploadDir, { recursive: true });
  fs.writeFileSync(path.join(uploadDir, key), req.file.buffer);
  const hash = crypto.createHash('sha1').update(req.file.buffer).digest('hex');
  res.json({ key, hash, publicUrl: `${publicUrl}/uploads/${encodeURIComponent(key)}` });
});
app.use('/uploads', express.static(uploadDir));
app.use('/img', express.static(path.join(__dirname, 'img')));
// The ad service: strategy, waterfall, AdCaffe ads, trackers (adservice.js).
app.use(require('./adservice')(publicUrl));
require('./adsdk')(app);

async function main() {
  const parseServer = new ParseServer({
    appId: 'cookbook',
    masterKey: process.env.MASTER_KEY || 'cookbook-master-key',
    databaseURI: process.env.DATABASE_URI || 'postgres://cookbook:cookbook@localhost:5432/cookbook',
    serverURL: `http://localhost:${port}/parse`,
    cloud: path.join(__dirname, 'cloud.js'),
    // cloud.js logs a user in by giving it a new password; that must not end its other sessions.
    revokeSessionOnPasswordReset: false,
  });
  await parseServer.start();
  app.use('/parse', parseServer.app);
  app.listen(port, () => console.log(`cookbook server on ${publicUrl} (Parse at /parse)`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
