// Seitenskript: meldet der App, was auf der Seite steht, lehnt Cookie-Banner ab,
// wendet Zoom und Stil an und beantwortet die Fragen der App über den Kanal.

var seite = {};                           // Seiten-Einstellungen aus der Konfig
var abgelehnt = false;                    // Banner dieser Seite schon abgelehnt
var kanal = browser.runtime.connectNative("nemo");

var IMPRESSUM = /impressum|imprint|legal notice|mentions l[ée]gales|aviso legal/i;
var DATENSCHUTZ = /datenschutz|privacy|confidentialit|privacidad/i;
var KUENDIGUNG = /k(ü|ue)ndig|cancell?ation|cancel (my )?(subscription|contract|membership)/i;
var ABLEHNEN = /^(alles? ablehnen|ablehnen|nur (technisch )?(notwendige|erforderliche|essenzielle)( cookies)?( akzeptieren| zulassen| erlauben)?|reject( all)?( cookies)?|decline( all)?|only (necessary|essential)( cookies)?|refuse( all)?|(tout )?refuser|rechazar( todo)?|rifiuta( tutto)?)$/i;
var ABLEHNEN_KNOEPFE = "#onetrust-reject-all-handler, #CybotCookiebotDialogBodyButtonDecline, " +
  "#didomi-notice-disagree-button, .cmpboxbtnno, .cc-deny";
var WARENKORB = /in den warenkorb|zum warenkorb|add to (cart|basket|bag)|jetzt kaufen|buy now/i;
// Schlüssel wie Blaetter.zahlungsName sie kennt.
var ZAHLUNGEN = {
  paypal: /paypal/i, klarna: /klarna/i, applepay: /apple ?pay/i, googlepay: /google ?pay/i,
  kreditkarte: /kreditkarte|credit card|visa|mastercard|american express/i,
  lastschrift: /lastschrift|direct debit/i, rechnung: /auf rechnung|invoice/i,
  vorkasse: /vorkasse|prepayment/i, nachnahme: /nachnahme|cash on delivery/i, ratenkauf: /ratenkauf|ratenzahlung|installments/i, ueberweisung: /(^|[^a-zäöüß])(ü|ue)berweisung|bank transfer/i,
};
var FILTER = { graustufen: "grayscale(1)", kontrast: "contrast(1.4)", rotgruen: "url(#nemo-rotgruen)" };

function melde(n) { browser.runtime.sendNativeMessage("nemo", n).catch(() => {}); }

function text(e) { return e ? (e.textContent || "").replace(/\s+/g, " ").trim() : ""; }

// Inhalt oder Text des ersten Treffers.
function wert(wahl) {
  var e = document.querySelector(wahl);
  return e ? e.getAttribute("content") || e.getAttribute("datetime") || text(e) : "";
}

// Sichtbarer Seitentext ohne Skripte und Stile.
function seitenText() {
  var w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT), t = [], n;
  while ((n = w.nextNode())) if (!/^(SCRIPT|STYLE|NOSCRIPT)$/.test(n.parentNode.nodeName)) t.push(n.nodeValue);
  return t.join(" ").replace(/\s+/g, " ");
}

// Erster Link, dessen Text oder Adresse passt, als volle Adresse.
function link(muster) {
  var a = Array.from(document.querySelectorAll("a[href]")).find(a =>
    /^https?:/.test(a.href) && (muster.test(text(a)) || muster.test(a.getAttribute("href"))));
  return a ? a.href : null;
}

// "1.299,00", "1,299.00" und "19.99" als Zahl; nichts Positives gibt null.
function zahl(s) {
  s = String(s || "").replace(/[^\d.,]/g, "");
  var m = /^(.*?)[.,](\d{1,2})$/.exec(s);
  return parseFloat(m ? m[1].replace(/[.,]/g, "") + "." + m[2] : s.replace(/[.,]/g, "")) || null;
}

// Alle Objekte der JSON-LD-Blöcke, @graph aufgelöst.
function ldObjekte() {
  var alle = [];
  var sammle = o => {
    if (Array.isArray(o)) return o.forEach(sammle);
    if (!o || typeof o != "object") return;
    alle.push(o);
    if (o["@graph"]) sammle(o["@graph"]);
  };
  document.querySelectorAll('script[type="application/ld+json"]').forEach(s => {
    try { sammle(JSON.parse(s.textContent)); } catch (e) {}
  });
  return alle;
}

// Der Bericht für die App, Felder wie SeitenBericht.aus sie liest.
function bericht(hosts) {
  var inhalt = seitenText(), ld = ldObjekte();
  var produkt = ld.find(o => /Product/.test([].concat(o["@type"]).join(" "))) || {};
  var angebot = [].concat(produkt.offers || [])[0] || {};
  var preis = zahl(angebot.price || angebot.lowPrice || wert('[itemprop="price"]') ||
    wert('meta[property="product:price:amount"]'));
  var shop = !!preis || WARENKORB.test(inhalt);
  var zahlText = inhalt + " " + Array.from(document.images).map(i => i.alt + " " + i.src).join(" ");
  return {
    typ: "bericht",
    seite: location.href,
    hosts: hosts,
    impressum: link(IMPRESSUM),
    datenschutz: link(DATENSCHUTZ),
    haekchen: Array.from(document.querySelectorAll('input[type="checkbox"]')).filter(e => e.defaultChecked).length,
    countdown: /(endet|läuft ab|ends|expires) in|noch \d+ ?(std|stunden|minuten)|\b\d{1,2}:\d{2}:\d{2}\b/i.test(inhalt),
    knappheit: /nur noch \d+ (stück|artikel|auf lager|verfügbar)|only \d+ left|fast ausverkauft|almost sold out|\d+ (personen|leute|people) (sehen|schauen|are viewing)/i.test(inhalt),
    abo: /verlängert sich automatisch|automatisch verlängert|automatische verlängerung|renews automatically|auto-?renew|probeabo|testabo|free trial/i.test(inhalt),
    shop: shop,
    zahlungen: shop ? Object.keys(ZAHLUNGEN).filter(k => ZAHLUNGEN[k].test(zahlText)) : [],
    preis: preis,
    waehrung: String(angebot.priceCurrency || wert('[itemprop="priceCurrency"]') || wert('meta[property="product:price:currency"]')),
    produkt: String(produkt.name || wert('[itemtype*="Product"] [itemprop="name"]') || wert("h1")),
    datum: String((ld.find(o => o.datePublished) || {}).datePublished ||
      wert('meta[property="article:published_time"]') || wert("time[datetime]")),
  };
}

// Der Artikel als [Marke, Text]-Paare; die Überschrift als Titel steht nicht doppelt darin.
function lesen() {
  var wurzel = document.querySelector("article") || document.querySelector("main, [role=main]") || document.body;
  var kopf = wurzel.querySelector("h1"), absaetze = [];
  wurzel.querySelectorAll("h1, h2, h3, h4, h5, h6, p, li, blockquote").forEach(e => {
    if (e == kopf || e.parentElement.closest("p, li, blockquote, nav, aside, footer, form")) return;
    var t = text(e);
    if (t) absaetze.push([e.tagName.toLowerCase(), t]);
  });
  return { titel: kopf ? text(kopf) : document.title.trim(), sprache: document.documentElement.lang || "", absaetze: absaetze };
}

// ["seite"], wenn die Seite selbst das Kündigungsformular ist, ["link", url] für einen Link dorthin.
function kuendigung() {
  var kopf = document.title + " " + location.pathname + " " + Array.from(document.querySelectorAll("h1, h2, form")).map(text).join(" ");
  if (document.querySelector("form input, form select, form textarea") && KUENDIGUNG.test(kopf)) return ["seite"];
  var ziel = link(KUENDIGUNG);
  return ziel ? ["link", ziel] : null;
}

// Ein Knopf mit Ablehnungstext zählt nur, wenn um ihn herum von Cookies die Rede ist.
function imBanner(e) {
  for (var p = e.parentElement, i = 0; p && p != document.body && i < 6; p = p.parentElement, i++) {
    if (/cookie|consent|einwillig|datenschutz|privacy/i.test(p.id + " " + p.className + " " + text(p))) return true;
  }
  return false;
}

function cookieBanner() {
  if (!seite.cookieAblehnen || abgelehnt || !document.body) return;
  var knopf = document.querySelector(ABLEHNEN_KNOEPFE) ||
    Array.from(document.querySelectorAll('button, a, [role="button"], input[type="button"], input[type="submit"]'))
      .find(e => ABLEHNEN.test(text(e) || e.value || "") && imBanner(e));
  if (!knopf) return;
  abgelehnt = true;
  knopf.click();
  melde({ typ: "cookie" });
  melde({ typ: "zustimmung" });
}

// Freiwillige Felder in Formularen mit Pflichtfeldern bekommen den Hinweis der App.
function formular() {
  if (!seite.formularMarkieren) return;
  document.querySelectorAll("form").forEach(f => {
    if (!f.querySelector('[required], [aria-required="true"]')) return;
    f.querySelectorAll("input, select, textarea").forEach(e => {
      if (e.required || e.getAttribute("aria-required") == "true" || e.dataset.nemo ||
        /^(hidden|submit|button|reset|image)$/.test(e.type)) return;
      e.dataset.nemo = "1";
      var m = document.createElement("small");
      m.className = "nemo-freiwillig";
      m.textContent = seite.formularText || "";
      e.after(m);
    });
  });
}

function stil() {
  var css = "", filter = [];
  if (seite.seitenDunkel) {
    filter.push("invert(1) hue-rotate(180deg)");
    css += "html{background:#fff!important}img,video,picture,canvas,iframe{filter:invert(1) hue-rotate(180deg)}";
  }
  if (FILTER[seite.farbfilter]) filter.push(FILTER[seite.farbfilter]);
  if (filter.length) css += "html{filter:" + filter.join(" ") + "}";
  if (seite.leseschrift) css += "body,p,li,td,th,dd,blockquote,h1,h2,h3,h4,h5,h6,label,input,textarea{font-family:Verdana,sans-serif!important}";
  if (seite.zeilenabstand) css += "p,li,dd,td,blockquote{line-height:1.8!important;letter-spacing:.03em!important;word-spacing:.1em!important}";
  if (seite.ablenkungsfrei) css += "aside,iframe,[class*=sidebar],[id*=sidebar],[class*=newsletter],[class*=popup]{display:none!important}*{animation:none!important;transition:none!important}";
  if (seite.trickErkennung) css += 'input[type="checkbox"][checked]{outline:3px solid #e53935!important;outline-offset:2px}';
  css += seite.formularMarkieren ? ".nemo-freiwillig{color:#2e7d32;margin:0 .4em;font-size:.8em}" : ".nemo-freiwillig{display:none}";
  var s = document.getElementById("nemo-stil") || document.documentElement.appendChild(document.createElement("style"));
  s.id = "nemo-stil";
  s.textContent = css;
  if (seite.farbfilter == "rotgruen" && !document.getElementById("nemo-rotgruen")) {
    // Rot-Grün-Unterschiede zusätzlich ins Blau verschieben.
    var d = document.createElement("div");
    d.innerHTML = '<svg style="position:absolute;width:0;height:0"><filter id="nemo-rotgruen"><feColorMatrix type="matrix" ' +
      'values="1 0 0 0 0 -0.3 1.3 0 0 0 -0.5 0.5 1 0 0 0 0 0 1 0"/></filter></svg>';
    document.documentElement.appendChild(d.firstChild);
  }
}

function zoom(wert) { document.documentElement.style.zoom = wert && wert != 1 ? String(wert) : ""; }

function neueSeite(s) {
  if (!s) return;
  seite = s;
  stil();
  if (document.readyState != "loading") { formular(); cookieBanner(); }
}

function geladen() {
  formular();
  cookieBanner();
  // Späte Banner noch zehn Sekunden lang abfangen.
  var beobachter = new MutationObserver(cookieBanner);
  beobachter.observe(document.documentElement, { childList: true, subtree: true });
  setTimeout(() => beobachter.disconnect(), 10000);
}

function fertig() {
  browser.runtime.sendMessage({ typ: "hosts" }).then(h => melde(bericht(h || [])), () => melde(bericht([])));
}

kanal.onMessage.addListener(n => {
  var antwort = daten => kanal.postMessage({ typ: "antwort", id: n.id, daten: daten });
  if (n.typ == "zoom") zoom(n.wert);
  else if (n.typ == "stil") neueSeite(n.seite);
  else if (n.typ == "lesen") antwort(lesen());
  else if (n.typ == "kuendigung") antwort(kuendigung());
  // Erst wenn der Hintergrund die Bilder erlaubt, lädt die App neu.
  else if (n.typ == "bilder") browser.runtime.sendMessage({ typ: "bilder" }).then(() => antwort(true));
});
browser.runtime.onMessage.addListener(n => { if (n.typ == "seite") neueSeite(n.seite); });
browser.runtime.sendMessage({ typ: "seite" }).then(neueSeite, () => {});

if (document.readyState == "loading") document.addEventListener("DOMContentLoaded", geladen);
else geladen();
if (document.readyState == "complete") fertig();
else window.addEventListener("load", fertig);
