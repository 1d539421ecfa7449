// Hintergrund der Seiten-Erweiterung: nimmt die Konfig der App, blockt
// gelistete Hosts und reicht die Seiten-Einstellungen an die Tabs weiter.

var konfig = null;                       // {stufe, ausnahmen, sparen, seite}
var listen = { werbung: new Set(), tracker: new Set() };
var seiten = {};                          // Tab-Id -> Host der obersten Seite
var hosts = {};                           // Tab-Id -> Hosts, von denen die Seite lud
var bilder = new Set();                   // Seiten-Hosts, die Bilder trotz Sparen wollen

function hostVon(url) {
  try { return new URL(url).hostname.toLowerCase(); } catch (e) { return ""; }
}

// Gleiches Format wie Werbeblocker.start liest.
function leseListe(text) {
  var l = { werbung: new Set(), tracker: new Set() }, art = "";
  text.split("\n").forEach(function (zeile) {
    var z = zeile.trim(), m = /^=== (.+) ===$/.exec(z);
    if (!z || z.startsWith("//")) return;
    if (m) { art = m[1]; return; }
    if (l[art]) l[art].add(z.toLowerCase());
  });
  return l;
}

// Der Host selbst oder eine seiner Eltern-Domains steht in der Liste.
function inListe(host, liste) {
  var h = host;
  while (h) {
    if (liste.has(h)) return true;
    var p = h.indexOf(".");
    if (p < 0) return false;
    h = h.slice(p + 1);
  }
  return false;
}

// Wie Werbeblocker.istAusnahme: "example.com" gilt auch für Subdomains, "www." zählt nicht.
function istAusnahme(host, ausnahmen) {
  var d = host.replace(/^www\./, "");
  return !!d && ausnahmen.some(function (a) { return d == a || d.endsWith("." + a); });
}

function blocken(host, typ, seite) {
  var k = konfig || { stufe: "streng", ausnahmen: [] };
  if (k.sparen && (typ == "image" || typ == "imageset") && !bilder.has(seite)) return true;
  if (k.stufe == "aus" || istAusnahme(seite, k.ausnahmen || [])) return false;
  return inListe(host, listen.tracker) || (k.stufe == "streng" && inListe(host, listen.werbung));
}

function start() {
  fetch(browser.runtime.getURL("blockliste.txt"))
    .then(function (r) { return r.text(); })
    .then(function (t) { listen = leseListe(t); });

  var app = browser.runtime.connectNative("nemo");
  app.onMessage.addListener(function (n) {
    if (n.typ != "konfig") return;
    konfig = n.konfig;
    // Offene Tabs bekommen die Seiten-Einstellungen gleich.
    browser.tabs.query({}).then(function (tabs) {
      tabs.forEach(function (t) {
        browser.tabs.sendMessage(t.id, { typ: "seite", seite: konfig.seite }).catch(function () {});
      });
    }).catch(function () {});
  });

  browser.webRequest.onBeforeRequest.addListener(function (d) {
    var host = hostVon(d.url);
    if (d.type == "main_frame") {
      seiten[d.tabId] = host;
      hosts[d.tabId] = new Set();
      return {};
    }
    if (hosts[d.tabId]) hosts[d.tabId].add(host);
    return { cancel: blocken(host, d.type, seiten[d.tabId] || "") };
  }, { urls: ["<all_urls>"] }, ["blocking"]);

  browser.runtime.onMessage.addListener(function (n, sender) {
    var tab = sender.tab ? sender.tab.id : -1;
    if (n.typ == "seite") return Promise.resolve(konfig && konfig.seite);
    if (n.typ == "hosts") return Promise.resolve(Array.from(hosts[tab] || []));
    if (n.typ == "bilder") {
      bilder.add(seiten[tab] || hostVon(sender.url));
      return Promise.resolve(true);
    }
  });
}

start();
