// Die eingebaute Seiten-Erweiterung unter Node: ein Stellvertreter für `browser`
// hält fest, was die Skripte an die App schicken.
const { test, after } = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");
const { JSDOM } = require("jsdom");

const ordner = path.join(__dirname, "../../main/assets/erweiterung");
const lies = (datei) => fs.readFileSync(path.join(ordner, datei), "utf8");
const kopie = (n) => JSON.parse(JSON.stringify(n));   // wie über die Brücke
const warte = async (bedingung) => {
  for (let i = 0; i < 100 && !bedingung(); i++) await new Promise((r) => setTimeout(r, 5));
  return bedingung();
};

function stellvertreter(antworten) {
  const b = { nativ: [], kanal: [], hoerer: [], app: [], anfrage: null };
  b.port = {
    postMessage: (n) => b.kanal.push(kopie(n)),
    onMessage: { addListener: (f) => b.app.push(f) },
  };
  b.runtime = {
    connectNative: () => b.port,
    sendNativeMessage: (name, n) => { b.nativ.push(kopie(n)); return Promise.resolve(); },
    sendMessage: (n) => Promise.resolve(antworten[n.typ]),
    onMessage: { addListener: (f) => b.hoerer.push(f) },
    getURL: (p) => p,
  };
  b.tabs = { query: () => Promise.resolve([]), sendMessage: () => Promise.resolve() };
  b.webRequest = { onBeforeRequest: { addListener: (f) => { b.anfrage = f; } } };
  return b;
}

// Lädt das Seitenskript in eine Seite; frage() schickt eine Frage der App über den Kanal.
const seiten = [];
after(() => seiten.forEach((d) => d.window.close()));   // auch die Zeitgeber der Seiten enden

function seite(html, antworten = {}, adresse = "https://shop.example.de/muehle") {
  const dom = new JSDOM(html, { url: adresse, runScripts: "outside-only" });
  seiten.push(dom);
  const b = stellvertreter(antworten);
  dom.window.browser = b;
  dom.window.eval(lies("inhalt.js"));
  b.frage = async (typ) => {
    b.app.forEach((f) => f({ typ, id: 7 }));
    await warte(() => b.kanal.some((n) => n.id == 7));
    return b.kanal.find((n) => n.id == 7);
  };
  return { dom, b };
}

test("Seite mit Artikel, Impressum, Preis und Cookie-Banner gibt Bericht, Ablehnung und Lesetext", async () => {
  const { dom, b } = seite(`<html lang="de"><head><title>Kaffeemühle</title>
    <script type="application/ld+json">{"@type":"Product","name":"Kaffeemühle Classic",
      "offers":{"@type":"Offer","price":"49.90","priceCurrency":"eur"}}</script></head><body>
    <div id="hinweis"><p>Wir nutzen Cookies.</p><button id="ja">Alle akzeptieren</button><button id="nein">Alle ablehnen</button></div>
    <nav><ul><li><a href="/">Start</a></li></ul></nav>
    <article><h1>Kaffeemühle Classic</h1><p>Mahlt  fein.</p><ul><li>Stahl</li></ul><blockquote><p>Sehr gut!</p></blockquote></article>
    <form><label><input type="checkbox" checked> Newsletter</label></form>
    <p>Zahlung per PayPal oder Vorkasse.</p>
    <footer><a href="/impressum">Impressum</a></footer></body></html>`,
    { seite: { cookieAblehnen: true }, hosts: ["www.google-analytics.com"] });
  const geklickt = [];
  dom.window.document.querySelectorAll("button").forEach((k) => k.addEventListener("click", () => geklickt.push(k.id)));

  assert.ok(await warte(() => b.nativ.some((n) => n.typ == "bericht")));
  assert.deepStrictEqual(geklickt, ["nein"]);
  assert.deepStrictEqual(b.nativ.filter((n) => n.typ != "bericht"), [{ typ: "cookie" }, { typ: "zustimmung" }]);
  assert.deepStrictEqual(b.nativ.find((n) => n.typ == "bericht"), {
    typ: "bericht", seite: "https://shop.example.de/muehle", hosts: ["www.google-analytics.com"],
    impressum: "https://shop.example.de/impressum", datenschutz: null, haekchen: 1,
    countdown: false, knappheit: false, abo: false, shop: true, zahlungen: ["paypal", "vorkasse"],
    preis: 49.9, waehrung: "eur", produkt: "Kaffeemühle Classic", datum: "",
  });
  assert.deepStrictEqual(await b.frage("lesen"), { typ: "antwort", id: 7, daten: {
    titel: "Kaffeemühle Classic", sprache: "de",
    absaetze: [["p", "Mahlt fein."], ["li", "Stahl"], ["blockquote", "Sehr gut!"]],
  } });
});

test("Kündigung: die Seite selbst, ein Link dorthin oder nichts", async () => {
  const antwort = async (html) => (await seite(html).b.frage("kuendigung")).daten;
  assert.deepStrictEqual(await antwort(`<title>Vertrag kündigen</title>
    <form><input name="kundennummer"><button>Absenden</button></form>`), ["seite"]);
  assert.deepStrictEqual(await antwort(`<title>Mein Konto</title><form><input name="q"></form>
    <a href="/hilfe">Hilfe</a><a href="/vertraege/beenden">Verträge hier kündigen</a>`),
    ["link", "https://shop.example.de/vertraege/beenden"]);
  assert.strictEqual(await antwort(`<title>Mein Konto</title><form><input name="q"></form>
    <a href="/hilfe">Hilfe</a>`), null);
});

test("Blocker: Stufe und Ausnahme entscheiden, Subdomains der Liste zählen mit", async () => {
  const b = stellvertreter({});
  vm.runInNewContext(lies("background.js"), {
    browser: b, URL, fetch: async () => ({ text: async () => lies("blockliste.txt") }),
  });
  await new Promise((r) => setImmediate(r));   // Blockliste gelesen
  const blockt = (stufe, ausnahmen, seitenHost, url) => {
    b.app.forEach((f) => f({ typ: "konfig", konfig: { stufe, ausnahmen, sparen: false, seite: {} } }));
    b.anfrage({ type: "main_frame", tabId: 1, url: `https://${seitenHost}/` });
    return !!b.anfrage({ type: "script", tabId: 1, url }).cancel;
  };
  const werbung = "https://securepubads.g.doubleclick.net/tag.js";
  const tracker = "https://www.google-analytics.com/analytics.js";
  const frei = "https://cdn.example.org/app.js";
  assert.deepStrictEqual(
    [werbung, tracker, frei].map((u) => blockt("streng", [], "news.example.de", u)), [true, true, false]);
  assert.deepStrictEqual(
    [werbung, tracker].map((u) => blockt("standard", [], "news.example.de", u)), [false, true]);
  assert.strictEqual(blockt("aus", [], "news.example.de", tracker), false);
  // "example.de" gilt für Subdomains, "www." zählt nicht; "myexample.de" ist eine andere Seite.
  assert.deepStrictEqual(
    ["www.example.de", "news.example.de"].map((h) => blockt("streng", ["example.de"], h, tracker)), [false, false]);
  assert.strictEqual(blockt("streng", ["example.de"], "myexample.de", tracker), true);
});
