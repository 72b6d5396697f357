// Stand-in for the UPI push service, which can't be had here. It keeps each payment's state in
// memory: a payment stays pending until it is settled at POST /payments/<payuId>/settle (the
// bank's callback), and every answer is computed from that state.
//   socket.io namespace /upi-response: a connection belongs to the payment in its payuId query;
//     'upi-verification' <payuId> is answered by 'upi-verification-response' {result};
//     settling a payment pushes 'upi-update' {result} to that payment's connections.
//   POST /upi/verify {payuId, force} and POST /upi/finish {payuId} answer {result}.
//   GET /payments/<payuId> tells the state and the requests seen.
// result is "pending" while pending, else base64 of {"result":{"status":<status>}}.
// Settings: PUSH_PORT, PUSH_CERT (a PKCS12 file, made by keytool when missing),
// PUSH_CERT_PASSWORD, and PUSH_POLLING_ONLY=1 to refuse the websocket transport.
const fs = require('fs');
const https = require('https');
const path = require('path');
const { execFileSync } = require('child_process');

const port = Number(process.env.PUSH_PORT || 8443);
const certFile = process.env.PUSH_CERT || path.join(__dirname, 'localhost.p12');
const passphrase = process.env.PUSH_CERT_PASSWORD || 'changeit';
const pollingOnly = process.env.PUSH_POLLING_ONLY === '1';

if (!fs.existsSync(certFile)) {
  execFileSync('keytool', ['-genkeypair', '-alias', 'localhost', '-keyalg', 'RSA', '-keysize', '2048',
    '-validity', '3650', '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost', '-storetype', 'PKCS12',
    '-keystore', certFile, '-storepass', passphrase, '-keypass', passphrase]);
}

const payments = new Map();

function payment(payuId) {
  if (!payments.has(payuId)) payments.set(payuId, { status: 'pending', verify: [], finish: 0 });
  return payments.get(payuId);
}

function result(payuId) {
  const status = payment(payuId).status;
  if (status === 'pending') return 'pending';
  return Buffer.from(JSON.stringify({ result: { status } })).toString('base64');
}

function reply(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function handle(req, res) {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let data = {};
    try {
      data = body ? JSON.parse(body) : {};
    } catch (e) {
      return reply(res, 400, { error: 'body is not JSON' });
    }
    const settle = req.url.match(/^\/payments\/([^/]+)\/settle$/);
    const state = req.url.match(/^\/payments\/([^/]+)$/);
    if (req.method === 'POST' && (req.url === '/upi/verify' || req.url === '/upi/finish')) {
      if (!data.payuId) return reply(res, 400, { error: 'payuId is missing' });
      const p = payment(String(data.payuId));
      if (req.url === '/upi/verify') p.verify.push(data.force === true);
      else p.finish += 1;
      console.log(`${req.url} ${data.payuId}${req.url === '/upi/verify' ? ` force=${data.force === true}` : ''}: ${p.status}`);
      return reply(res, 200, { result: result(String(data.payuId)) });
    }
    if (req.method === 'POST' && settle) {
      const payuId = decodeURIComponent(settle[1]);
      if (!data.status || data.status === 'pending') return reply(res, 400, { error: 'status is missing' });
      payment(payuId).status = data.status;
      console.log(`settled ${payuId}: ${data.status}`);
      nsp.to(payuId).emit('upi-update', { result: result(payuId) });
      return reply(res, 200, { payuId, status: data.status });
    }
    if (req.method === 'GET' && state) return reply(res, 200, payment(decodeURIComponent(state[1])));
    return reply(res, 404, { error: 'not found' });
  });
}

const server = https.createServer({ pfx: fs.readFileSync(certFile), passphrase }, handle);
const io = require('socket.io')(server, { transports: pollingOnly ? ['polling'] : ['polling', 'websocket'] });
const nsp = io.of('/upi-response');
nsp.on('connection', (socket) => {
  const payuId = String(socket.handshake.query.payuId);
  payment(payuId);
  socket.join(payuId);
  console.log(`socket connected for ${payuId}`);
  socket.on('upi-verification', (referenceId) => {
    console.log(`upi-verification ${referenceId}: ${payment(String(referenceId)).status}`);
    socket.emit('upi-verification-response', { result: result(String(referenceId)) });
  });
});

server.listen(port, 'localhost', () => {
  console.log(`push service stand-in listening on https://localhost:${port}${pollingOnly ? ' (polling only)' : ''}`);
});
