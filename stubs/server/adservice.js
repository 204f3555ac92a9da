// Stand-in for the ad service of the ad SDK (net.vallara) and of its ad network (com.ad.adcaffe),
// mounted by server.js: the ad-server strategy with AdCaffe bids, the waterfall details, AdCaffe's
// own ad requests, the tracking URLs its ads carry and their landing pages. For tests: the
// recorded tracker hits, failing trackers, a placement's strategy switched to a waterfall, and
// download ads (ctatype 2) whose link redirects to an APK served here.
const crypto = require('crypto');
const express = require('express');

// AdCaffe's ad formats by number: AdLoader's imp pos, AcbAdServerStrategyUtils.getAdapterType.
const FORMATS = { 1: 'BANNER', 2: 'INTERSTITIAL', 3: 'NATIVE', 4: 'SPLASH', 5: 'REWARDEDVIDEO' };
const REWARDED_VIDEO = 5;
const PRICE = 1.5;

// An imp without a known pos is a banner, or an interstitial when instl is 1.
function formatOf(imp) {
  return FORMATS[imp.pos] ? imp.pos : (imp.instl === 1 ? 2 : 1);
}

// The rewarded video's markup: a counting stand-in for the video that calls the page bridge
// ("adcaffejava") as a player would, and a link to the landing page.
function videoPage(ctaUrl) {
  return `<!DOCTYPE html><html><body style="margin:0;background:#1e6b52;color:#fff;font:20px sans-serif">
<p id="v" style="margin:40vh 0 0;text-align:center">Video ad: 5</p>
<p style="text-align:center"><a style="color:#fff" href="${ctaUrl}">Open</a></p>
<script>
var bridge = window.adcaffejava, left = 5;
if (bridge) bridge.startCountDownCloseButton(left * 1000);
var timer = setInterval(function () {
  document.getElementById('v').textContent = 'Video ad: ' + --left;
  if (left > 0) return;
  clearInterval(timer);
  if (bridge) { bridge.onPlayEnd(); bridge.onReward(); }
}, 1000);
</script></body></html>`;
}

module.exports = function adService(publicUrl) {
  const router = express.Router();
  const hits = [];
  let failTrackers = false;
  let downloadAds = false;
  const strategies = new Map(); // by placement (tagid)
  const strategiesById = new Map();
  let nextStrategyId = 100;

  function newStrategy(tagid, waterfall) {
    const strategy = { strategy_id: nextStrategyId++, strategy_ts: Math.floor(Date.now() / 1000),
      tagid, waterfall: Boolean(waterfall), format: 1 };
    strategies.set(tagid, strategy);
    strategiesById.set(strategy.strategy_id, strategy);
    return strategy;
  }

  function buildAd(imp, format) {
    const id = crypto.randomUUID();
    const track = (kind, query = `&p=${encodeURIComponent(imp.id)}`) =>
      [`${publicUrl}/ads/track/${kind}?ad=${id}${query}`];
    const ctaurl = `${publicUrl}/ads/${downloadAds ? 'download' : 'landing'}/${id}`;
    const video = format === REWARDED_VIDEO;
    return {
      id, adid: id, cid: 'cookbook', cur: 'CNY', price: PRICE, paytype: 1, adformat: format,
      w: imp.w, h: imp.h, language: 'zh', creativetype: 1, ctatype: downloadAds ? 2 : 1,
      isadm: video ? 1 : 0, admtype: video ? 1 : 0,
      adm: video ? Buffer.from(videoPage(ctaurl)).toString('base64') : undefined,
      buyertype: 2, buyerid: 1, buyerplacementid: imp.id,
      // The SDK fills {impid}, {imptime} and {placementid} in the impression URL.
      imptracers: track('imp', '&p={placementid}&impid={impid}&t={imptime}'),
      clicktracers: track('click'),
      nurls: track('win'),
      videotracers: { endtracer: track('video_end'), rewardtracer: track('video_reward'),
        breaktracer: track('video_break', `&p=${encodeURIComponent(imp.id)}&t=` + '${CLIENT_TIMESTAMP}') },
      deeplinktracers: { open_url_app: track('deeplink_open'), dpl_success: track('deeplink_success'),
        dpl_failed: track('deeplink_failed'), open_fallback_url: track('deeplink_fallback') },
      ad: { title: 'Cookbook ad', content: 'An ad from the stand-in ad service',
        description: 'Stand-in ad', appname: 'Cookbook', ctaname: 'Open', ctaurl,
        urls: [`${publicUrl}/img/ad.png`], iconurls: [`${publicUrl}/img/ad-icon.png`] },
    };
  }

  // One AdCaffe ad for each placement (imp) of the request.
  function adResponse(request) {
    return { id: request.id, imp: request.imp.map((imp) => ({ placementid: imp.id, ads: [buildAd(imp, formatOf(imp))] })) };
  }

  // Strategy (AdServerStrategyResponse) for the first placement of the request, compared with the
  // strategy the client has cached (ext): 0 server bidding for a client with none, 1 keep the
  // cached one, 2 a new one; server bidding has an empty waterfall.
  router.post('/adserver/strategy', express.json(), (req, res) => {
    const { imp = [], ext = {} } = req.body || {};
    if (!imp.length) {
      return res.status(400).json({ error: 'the request names no placement (imp)' });
    }
    const strategy = strategies.get(imp[0].id) || newStrategy(imp[0].id, false);
    strategy.format = formatOf(imp[0]);
    const cached = ext.strategy_id === strategy.strategy_id && ext.strategy_ts === strategy.strategy_ts;
    const flag = !strategy.waterfall && !ext.strategy_id ? 0 : (cached ? 1 : 2);
    const waterfall = strategy.waterfall ? [{ priority: 1, pc: 1, vendorIds: [{ vendor: 'ADCAFFEPANDA',
      adformat: strategy.format, id: [strategy.tagid], ecpm: PRICE, weight: 1 }] }] : [];
    res.json({
      respcode: 0,
      refresh_config: strategy.waterfall && (!cached || ext.waterfall_ts !== strategy.strategy_ts) ? 1 : 0,
      waterfall_ts: strategy.strategy_ts,
      adResp: adResponse(req.body),
      strategy: { strategy_id: strategy.strategy_id, strategy_ts: strategy.strategy_ts, flag,
        waterfall: JSON.stringify(waterfall) },
    });
  });

  // Waterfall details of a strategy (?strategyid=&goldeneyeid=): the placement's waterfall tiers.
  router.get('/adserver/waterfall', (req, res) => {
    const strategy = strategiesById.get(Number(req.query.strategyid));
    if (!strategy || !strategy.waterfall) {
      return res.status(404).json({ error: 'no waterfall for this strategy' });
    }
    res.json({ waterfall: [{ priority: 1, vendorIds: [{ adType: `ADCAFFEPANDA${FORMATS[strategy.format]}`,
      bidding: 'bidding', id: [strategy.tagid], cpmInfo: { others: PRICE } }] }] });
  });

  // AdCaffe's own ad request (AdLoader, Constant.NEW_SERVER_URL): AdCaffeResponse.
  router.post('/sapi', express.json(), (req, res) => {
    const request = req.body || {};
    res.json({ adResp: Array.isArray(request.imp) && request.imp.length ? adResponse(request) : null });
  });

  // Trackers: each hit is recorded; while failing, the connection is dropped unrecorded.
  router.get('/ads/track/:kind', (req, res) => {
    if (failTrackers) {
      return req.socket.destroy();
    }
    hits.push({ kind: req.params.kind, ad: req.query.ad, placement: req.query.p, url: req.originalUrl, at: Date.now() });
    res.end();
  });
  router.get('/ads/hits', (req, res) => res.json(hits));
  router.post('/ads/fail', express.json(), (req, res) => {
    failTrackers = Boolean((req.body || {}).on);
    res.json({ on: failTrackers });
  });
  // While on, new ads are download ads (ctatype 2).
  router.post('/ads/download', express.json(), (req, res) => {
    downloadAds = Boolean((req.body || {}).on);
    res.json({ on: downloadAds });
  });
  // Gives a placement a new strategy: a waterfall ({tagid, waterfall: true}) or server bidding.
  router.post('/ads/strategy', express.json(), (req, res) => {
    const { tagid, waterfall } = req.body || {};
    if (!tagid) {
      return res.status(400).json({ error: 'tagid is required' });
    }
    res.json(newStrategy(String(tagid), waterfall));
  });

  router.get('/ads/landing/:id', (req, res) => {
    res.type('html').send(`<!DOCTYPE html><html><body style="font:20px sans-serif;background:#fff7e6">
<h1>Cookbook ad</h1><p>Landing page of ad ${encodeURIComponent(req.params.id)}</p></body></html>`);
  });
  // A download ad's link redirects to its app, an APK (here an empty zip archive).
  router.get('/ads/download/:id', (req, res) => res.redirect(`${publicUrl}/ads/app/cookbook.apk`));
  router.get('/ads/app/:name', (req, res) => {
    res.type('application/vnd.android.package-archive').send(Buffer.from([0x50, 0x4b, 5, 6, ...Array(18).fill(0)]));
  });
  return router;
};
