// Cloud code of the cookbook app's stand-in Parse back end (loaded by server.js): phone-and-code
// login checked with the SMS code service, and upload tokens for the Qiniu upload service.
const crypto = require('crypto');

const port = Number(process.env.PORT || 1337);

function urlSafeBase64(data) {
  return Buffer.from(data).toString('base64').replace(/\+/g, '-').replace(/\//g, '_');
}

// Finds or creates the _User named by the phone number and returns a new session token for it.
Parse.Cloud.define('loginWithPhoneNumberAndCode', async (request) => {
  const { zone, phoneNumber, code } = request.params;
  const check = await fetch(`http://localhost:${port}/sms/check`, {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ zone, phone: phoneNumber, code }),
  });
  if (!(await check.json()).ok) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'Wrong verification code');
  }
  let user = await new Parse.Query(Parse.User).equalTo('username', phoneNumber).first({ useMasterKey: true });
  if (!user) {
    user = new Parse.User();
    user.set({ username: phoneNumber, zone, nickname: phoneNumber });
  }
  const password = crypto.randomBytes(16).toString('hex');
  user.setPassword(password);
  await user.save(null, { useMasterKey: true });
  const loggedIn = await Parse.User.logIn(phoneNumber, password);
  return loggedIn.getSessionToken();
});

// A Qiniu-style upload token (accessKey:sign:policy) for one new key, valid for an hour.
Parse.Cloud.define('getUploadToken', async () => {
  const key = `avatar-${crypto.randomUUID()}.jpg`;
  const policy = {
    scope: `${process.env.QINIU_BUCKET}:${key}`,
    deadline: Math.floor(Date.now() / 1000) + 3600,
  };
  const encodedPolicy = urlSafeBase64(JSON.stringify(policy));
  const sign = urlSafeBase64(crypto.createHmac('sha1', process.env.QINIU_SECRET_KEY).update(encodedPolicy).digest());
  return { key, uploadToken: `${process.env.QINIU_ACCESS_KEY}:${sign}:${encodedPolicy}` };
});
