// Stand-ins for the ad SDK's config service and event service (mounted by server.js).
// Config: GET /adsconfig serves the config JSON with Last-Modified and ETag, 304 when the request's
// If-None-Match / If-Modified-Since still match; PUT /adsconfig replaces it (starts as the app's
// bundled config, src/main/config/adconfig.json).
// Events: POST /events/custom_event keeps each event; GET lists them; PUT /events/fail {"fail": true}
// makes every POST answer 503 until set back.
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const express = require('express');

module.exports = function mountAdSdkServices(app) {
  let config = null;
  let etag = '';
  let lastModified = '';
  const setConfig = (body) => {
    config = body;
    etag = `"${crypto.createHash('md5').update(body).digest('hex')}"`;
    // HTTP dates count whole seconds; a change within the same second must still be newer.
    const last = lastModified ? Date.parse(lastModified) : 0;
    lastModified = new Date(Math.max(Date.now(), last + 1000)).toUTCString();
  };
  setConfig(fs.readFileSync(path.join(__dirname, '../../src/main/config/adconfig.json'), 'utf8'));

  app.get('/adsconfig', (req, res) => {
    const noneMatch = req.get('If-None-Match');
    const since = Date.parse(req.get('If-Modified-Since') || '');
    const unchanged = noneMatch ? noneMatch === etag : since >= Date.parse(lastModified);
    res.set('ETag', etag).set('Last-Modified', lastModified);
    if (unchanged) {
      return res.status(304).end();
    }
    res.type('application/json').send(config);
  });
  app.put('/adsconfig', express.text({ type: '*/*', limit: '1mb' }), (req, res) => {
    try {
      JSON.parse(req.body);
    } catch (e) {
      return res.status(400).json({ error: 'config must be JSON' });
    }
    setConfig(req.body);
    res.json({ etag, lastModified });
  });

  const events = [];
  let failing = false;
  app.post('/events/custom_event', express.json({ limit: '1mb' }), (req, res) => {
    if (failing) {
      return res.status(503).json({ error: 'event service set to fail' });
    }
    events.push(req.body);
    res.json({ ok: true });
  });
  app.get('/events/custom_event', (req, res) => res.json(events));
  app.put('/events/fail', express.json(), (req, res) => {
    failing = Boolean((req.body || {}).fail);
    res.json({ fail: failing });
  });
};
