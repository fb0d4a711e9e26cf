// Runs the script of src/main/assets/app.html in node's vm with small fakes for the page's browser objects.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/app.html'), 'utf8');
const script = html.match(/<script>([\s\S]*)<\/script>/)[1];

function open(search, body, store = {}) {
  const page = { fills: 0, alerts: [], links: [], store };
  const context = new Proxy({ fillStyle: '' }, { get: (t, k) => k in t ? t[k] : k === 'fill' ? () => page.fills++ : () => {} });
  const elements = {};
  const element = () => ({ style: {}, getContext: () => context, toBlob: (done) => done('png blob') });
  page.elements = elements;
  vm.runInNewContext(script, {
    location: { search },
    window: { innerWidth: 300, innerHeight: 200 },
    document: {
      getElementById: (id) => elements[id] || (elements[id] = element()),
      createElement: () => ({ click() { page.links.push(this); } }),
    },
    URL: { createObjectURL: (blob) => 'blob:' + blob },
    XMLHttpRequest: class {
      open(method, url) { page.url = url; }
      send() { this.status = 0; this.response = body; body ? this.onload() : this.onerror(); }
    },
    localStorage: { getItem: (k) => store[k] || null, setItem: (k, v) => { store[k] = v; } },
    alert: (message) => page.alerts.push(message),
    TextDecoder,
  });
  return page;
}

const bytes = (text) => new Uint8Array(Buffer.from(text)).buffer;
const obj = bytes('v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 1\nvt 0 0\nvn 0 0 1\n'
  + 'f 1/1/1 2/1/1 3/1/1 4/1/1\nf 1//1 2//1 4//1\nf 2 3 4\n');

test('an OBJ is drawn as triangles and recorded once in the history', () => {
  const store = {};
  const page = open('?base_uri=file:///m/&model_file_name=quad.obj&format=OBJ&need_to_record_history=true', obj, store);
  assert.strictEqual(page.url, 'file:///m/quad.obj');
  assert.strictEqual(page.fills, 4);
  open('?base_uri=file:///m/&model_file_name=quad.obj&format=OBJ&need_to_record_history=true', obj, store);
  assert.deepStrictEqual(JSON.parse(store.history), [{ base_uri: 'file:///m/', model_file_name: 'quad.obj', format: 'OBJ' }]);
  open('?base_uri=file:///m/&model_file_name=quad.obj&format=obj&need_to_record_history=false', obj, store);
  assert.strictEqual(JSON.parse(store.history).length, 1);
});

test('binary and ASCII STL are drawn', () => {
  const binary = new DataView(new ArrayBuffer(84 + 2 * 50));
  binary.setUint32(80, 2, true);
  [0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1].forEach((n, i) => binary.setFloat32(96 + Math.floor(i / 9) * 50 + (i % 9) * 4, n, true));
  assert.strictEqual(open('?base_uri=/&model_file_name=a.stl&format=stl', binary.buffer).fills, 2);
  const ascii = 'solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid s\n';
  assert.strictEqual(open('?base_uri=/&model_file_name=b.stl&format=stl', bytes(ascii)).fills, 1);
});

test('an unknown format, no file name or a load error shows a message instead of the model', () => {
  for (const [search, body] of [['?model_file_name=a.ply&format=ply', obj], ['?format=obj', obj], ['?model_file_name=gone.obj&format=obj', null]]) {
    const page = open(search, body);
    assert.strictEqual(page.fills, 0);
    assert.match(page.elements.message.textContent, /\S/);
    assert.strictEqual(page.elements.view.style.display, 'none');
  }
});

test('Save image sends the metadata to the app, then downloads the canvas as a PNG', () => {
  const page = open('?base_uri=/&model_file_name=quad.obj&format=obj', obj);
  page.elements.save.onclick();
  assert.deepStrictEqual(page.alerts, ['app/updateDownloadFileMetadata?&={"extension":"png","mimeType":"image/png"}']);
  assert.strictEqual(page.links[0].href, 'blob:png blob');
  assert.match(page.links[0].download, /\.png$/);
});
