// Stand-in for the music store's search API and its Top-50 feed (a service that can't be had
// here), on loopback: it searches catalog.json by the query's words and answers in the shapes the
// app parses, and serves each song's preview (a short tone) and artwork (one solid colour).
const http = require('http');
const zlib = require('zlib');
const path = require('path');
const catalog = require(path.join(__dirname, 'catalog.json'));

const port = Number(process.env.MUSIC_PORT || 1338);
const base = `http://127.0.0.1:${port}`;

function describe(song) {
  return {
    trackName: song.trackName, artistName: song.artistName, collectionName: song.collectionName,
    previewUrl: `${base}/preview/${song.id}.wav`, artworkUrl100: `${base}/art/${song.id}-100x100.png`,
  };
}

// Every word of the term must appear in the song's track, artist or album name.
function search(term) {
  const words = term.toLowerCase().split(/\s+/).filter(Boolean);
  return catalog.filter((song) => {
    const text = `${song.trackName} ${song.artistName} ${song.collectionName}`.toLowerCase();
    return words.length > 0 && words.every((w) => text.includes(w));
  });
}

function escape(s) {
  return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
}

function top50() {
  const entries = catalog.map((s) => `<entry><title>${escape(s.trackName)}-${escape(s.artistName)}</title>` +
    `<link title="Preview" rel="enclosure" type="audio/wav" href="${base}/preview/${s.id}.wav" im:assetType="preview"/>` +
    `<im:image height="55">${base}/art/${s.id}-55x55.png</im:image>` +
    `<im:image height="170">${base}/art/${s.id}-170x170.png</im:image></entry>`).join('');
  return `<?xml version="1.0" encoding="utf-8"?><feed xmlns:im="http://itunes.apple.com/rss">${entries}</feed>`;
}

function tone(id) {
  const rate = 8000, samples = rate;
  const wav = Buffer.alloc(44 + samples * 2);
  wav.write('RIFF', 0); wav.writeUInt32LE(36 + samples * 2, 4); wav.write('WAVEfmt ', 8);
  wav.writeUInt32LE(16, 16); wav.writeUInt16LE(1, 20); wav.writeUInt16LE(1, 22);
  wav.writeUInt32LE(rate, 24); wav.writeUInt32LE(rate * 2, 28); wav.writeUInt16LE(2, 32); wav.writeUInt16LE(16, 34);
  wav.write('data', 36); wav.writeUInt32LE(samples * 2, 40);
  for (let i = 0; i < samples; i++) {
    wav.writeInt16LE(Math.round(8000 * Math.sin((2 * Math.PI * (220 * id) * i) / rate)), 44 + i * 2);
  }
  return wav;
}

function png(id) {
  const size = 32;
  const colors = [[0x2a, 0xa7, 0xe8], [0xfb, 0x8c, 0x00], [0x43, 0xa0, 0x47], [0x8e, 0x24, 0xaa], [0xe5, 0x39, 0x35]];
  const [r, g, b] = colors[id % colors.length];
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(size).fill([r, g, b]).flat())]);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32 ? zlib.crc32(body) >>> 0 : crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0); header.writeUInt32BE(size, 4); header[8] = 8; header[9] = 2;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function crc32(buf) {
  let c, crc = 0xffffffff;
  for (const byte of buf) {
    c = (crc ^ byte) & 0xff;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    crc = (crc >>> 8) ^ c;
  }
  return (crc ^ 0xffffffff) >>> 0;
}

http.createServer((req, res) => {
  const url = new URL(req.url, base);
  const id = Number((url.pathname.match(/\/(\d+)/) || [])[1]);
  const song = catalog.find((s) => s.id === id);
  if (url.pathname === '/search') {
    const results = search(url.searchParams.get('term') || '').map(describe);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ resultCount: results.length, results }));
  } else if (url.pathname === '/top50.xml') {
    res.writeHead(200, { 'Content-Type': 'application/xml' });
    res.end(top50());
  } else if (song && url.pathname.startsWith('/preview/')) {
    res.writeHead(200, { 'Content-Type': 'audio/wav' });
    res.end(tone(song.id));
  } else if (song && url.pathname.startsWith('/art/')) {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    res.end(png(song.id));
  } else {
    res.writeHead(404);
    res.end();
  }
}).listen(port, '127.0.0.1', () => console.log(`music search stand-in on ${base}`));
