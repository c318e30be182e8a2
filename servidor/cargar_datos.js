// Crea las clases de LorriNor en el servidor Parse local y carga los datos de demostración del mes en curso.
// Sólo usa el fetch de node. Si los datos ya están al día no cambia nada.
'use strict';

const zlib = require('zlib');

const SERVIDOR = 'http://127.0.0.1:1337/parse';
const APP_ID = 'lorrinor';
const CLAVE_CLIENTE = 'lorrinor-cliente';
const CLAVE_MAESTRA = 'lorrinor-maestra';
const FICHEROS = `${SERVIDOR}/files/${APP_ID}/`;

// Petición REST; con la clave maestra salvo que se pida la de cliente
async function api(metodo, ruta, cuerpo, cliente) {
	const cabeceras = { 'X-Parse-Application-Id': APP_ID, 'Content-Type': 'application/json' };
	if (cliente) cabeceras['X-Parse-Client-Key'] = CLAVE_CLIENTE;
	else cabeceras['X-Parse-Master-Key'] = CLAVE_MAESTRA;
	const r = await fetch(SERVIDOR + ruta, { method: metodo, headers: cabeceras, body: cuerpo && JSON.stringify(cuerpo) });
	const json = await r.json();
	if (!r.ok) throw new Error(`${metodo} ${ruta}: ${r.status} ${JSON.stringify(json)}`);
	return json;
}

// Valor con las claves ordenadas, para comparar lo guardado con lo deseado
const canon = (v) => Array.isArray(v) ? v.map(canon)
	: v && typeof v === 'object' ? Object.fromEntries(Object.keys(v).sort().map((k) => [k, canon(v[k])])) : v;
const iguales = (a, b) => JSON.stringify(canon(a)) === JSON.stringify(canon(b));

// ---------- Clases y permisos ----------

const autenticado = { requiresAuthentication: true };
const SOLO_LECTURA = { find: autenticado, count: autenticado, get: autenticado,
	create: {}, update: {}, delete: {}, addField: {}, protectedFields: { '*': [] } };
const DEL_USUARIO = { find: autenticado, count: autenticado, get: autenticado,
	create: autenticado, update: autenticado, delete: {}, addField: autenticado, protectedFields: { '*': [] } };
const puntero = (clase) => ({ type: 'Pointer', targetClass: clase });
const T = (type) => ({ type });

const CLASES = {
	sesiones: [SOLO_LECTURA, { tipo: T('String'), fecha: T('Number'), html: T('String'), nivel: T('Number'),
		gratuita: T('Boolean'), tramos: T('Array'), urlAudioNueva: T('String'), urlDemo: T('String') }],
	_Product: [SOLO_LECTURA, { skuGoogle: T('String') }],
	Parametros: [SOLO_LECTURA, { Tipo: T('String'), Frecuencia: T('Number'), Distancia: T('Number') }],
	compras: [DEL_USUARIO, { producto: puntero('_Product'), user: puntero('_User'), purchaseIdentifier: T('String'),
		orderId: T('String'), consumida: T('Boolean'), restantes: T('Number') }],
	descargas: [DEL_USUARIO, { sesion: puntero('sesiones'), compra: puntero('compras'), user: puntero('_User'),
		descargada: T('Boolean'), numReproducciones: T('Number'), numEntradasEnReproductor: T('Number'),
		consumida: T('Boolean') }],
	entrenamientos: [DEL_USUARIO, { user: puntero('_User'), descarga: puntero('descargas'),
		sesion: puntero('sesiones'), estadisticas: T('String') }],
	historia: [DEL_USUARIO, { user: puntero('_User'), historia: T('Bytes') }],
	valoraciones: [DEL_USUARIO, { sesion: puntero('sesiones'), puntuacion: T('Number'), user: puntero('_User') }],
};

async function crearClases() {
	const existentes = Object.fromEntries((await api('GET', '/schemas')).results.map((x) => [x.className, x]));
	let cambios = 0;
	for (const [clase, [permisos, campos]] of Object.entries(CLASES)) {
		const actual = existentes[clase];
		if (!actual) {
			await api('POST', `/schemas/${clase}`, { className: clase, fields: campos, classLevelPermissions: permisos });
			cambios++;
			continue;
		}
		// Ya existe: se añaden los campos que falten y se fijan los permisos
		const faltan = Object.fromEntries(Object.entries(campos).filter(([c]) => !actual.fields[c]));
		const permisosIguales = Object.keys(permisos).every((k) => iguales(permisos[k], actual.classLevelPermissions[k]));
		if (Object.keys(faltan).length || !permisosIguales) {
			await api('PUT', `/schemas/${clase}`, { className: clase, fields: faltan, classLevelPermissions: permisos });
			cambios++;
		}
	}
	return cambios;
}

// ---------- Ficheros generados aquí mismo ----------

// WAV de 8 kHz, mono, 8 bits: un tono de la frecuencia dada
function wav(segundos, frecuencia) {
	const tasa = 8000, n = tasa * segundos, b = Buffer.alloc(44 + n);
	b.write('RIFF', 0); b.writeUInt32LE(36 + n, 4); b.write('WAVE', 8);
	b.write('fmt ', 12); b.writeUInt32LE(16, 16); b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22);
	b.writeUInt32LE(tasa, 24); b.writeUInt32LE(tasa, 28); b.writeUInt16LE(1, 32); b.writeUInt16LE(8, 34);
	b.write('data', 36); b.writeUInt32LE(n, 40);
	for (let i = 0; i < n; i++) b[44 + i] = 128 + Math.round(50 * Math.sin(2 * Math.PI * frecuencia * i / tasa));
	return b;
}

const TABLA_CRC = Array.from({ length: 256 }, (_, n) => {
	for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
	return n >>> 0;
});
function crc32(b) {
	let c = 0xffffffff;
	for (const x of b) c = TABLA_CRC[(c ^ x) & 0xff] ^ (c >>> 8);
	return (c ^ 0xffffffff) >>> 0;
}

// PNG RGB de ancho x alto; color(x, y) da [r, g, b]
function png(ancho, alto, color) {
	const trozo = (tipo, datos) => {
		const t = Buffer.concat([Buffer.from(tipo), datos]), l = Buffer.alloc(4), c = Buffer.alloc(4);
		l.writeUInt32BE(datos.length); c.writeUInt32BE(crc32(t));
		return Buffer.concat([l, t, c]);
	};
	const cabecera = Buffer.alloc(13);
	cabecera.writeUInt32BE(ancho, 0); cabecera.writeUInt32BE(alto, 4); cabecera[8] = 8; cabecera[9] = 2;
	const filas = Buffer.alloc(alto * (1 + ancho * 3));
	for (let y = 0; y < alto; y++) {
		for (let x = 0; x < ancho; x++) filas.set(color(x, y), y * (1 + ancho * 3) + 1 + x * 3);
	}
	return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), trozo('IHDR', cabecera),
		trozo('IDAT', zlib.deflateSync(filas)), trozo('IEND', Buffer.alloc(0))]);
}

// Sube el fichero si todavía no está; devuelve su URL
async function subir(nombre, tipo, datos) {
	const url = FICHEROS + nombre;
	if ((await fetch(url, { method: 'HEAD' })).status === 200) return { url, nuevo: false };
	const r = await fetch(`${SERVIDOR}/files/${nombre}`, { method: 'POST', body: datos,
		headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': CLAVE_MAESTRA, 'Content-Type': tipo } });
	const json = await r.json();
	if (!r.ok || json.url !== url) throw new Error(`Subida de ${nombre}: ${r.status} ${JSON.stringify(json)}`);
	return { url, nuevo: true };
}

// ---------- Datos de demostración ----------

// Tramo: ritmo cardiaco (% como texto), pedaladas por minuto, tipo (l llano, m montaña, c cuesta, vc vuelta a la calma), segundos
const t = (rc, bpm, tipo, duracion) => ({ rc: String(rc), bpm, tipo, duracion });
const calentar = [t(60, 80, 'l', 180), t(65, 85, 'l', 180), t(70, 90, 'l', 120), t(70, 70, 'c', 120)];
const calma = [t(65, 85, 'vc', 180), t(60, 75, 'vc', 180)];

// La primera es la de hoy; las demás se reparten por el resto del mes
const SESIONES = [
	{ nombre: 'Fartlek de cadencias', tipo: 'FARTLEK', nivel: 3, gratuita: false,
		tramos: [...calentar, t(85, 110, 'l', 90), t(75, 95, 'l', 150), ...calma],
		texto: 'Cambios de ritmo libres sobre llano: alterna aceleraciones cortas con pedaleo de recuperación.' },
	{ nombre: 'Rodaje suave', tipo: 'BAJA INTENSIDAD', nivel: 1, gratuita: true,
		tramos: [t(60, 80, 'l', 60), t(65, 85, 'l', 60), t(65, 85, 'l', 60), t(60, 75, 'vc', 60)],
		texto: 'Sesión corta y tranquila para empezar: pedaleo suave en llano sin pasar del 65 %.' },
	{ nombre: 'Pirámide de intensidad', tipo: 'PIRAMIDE', nivel: 2, gratuita: false,
		tramos: [t(60, 80, 'l', 150), t(65, 85, 'l', 150), t(70, 90, 'l', 150), t(75, 95, 'l', 150),
			t(80, 100, 'l', 150), t(75, 95, 'l', 150), t(65, 85, 'vc', 150), t(60, 75, 'vc', 150)],
		texto: 'Sube la intensidad escalón a escalón hasta la cima y vuelve a bajar con el mismo orden.' },
	{ nombre: 'Puerto de montaña', tipo: 'MONTAÑA', nivel: 4, gratuita: false,
		tramos: [...calentar, t(80, 65, 'm', 300), t(85, 60, 'm', 240), ...calma],
		texto: 'Subida larga con resistencia alta y cadencia baja: fuerza y resistencia en las piernas.' },
	{ nombre: 'Quema grasas exprés', tipo: 'QUEMAGRASAS', nivel: 2, gratuita: true,
		tramos: [t(60, 80, 'l', 120.5), t(65, 85.5, 'l', 150), t(70, 90, 'l', 120), t(70, 88, 'l', 240.5),
			t(75, 92, 'l', 240), t(65, 85, 'vc', 120), t(60, 75.5, 'vc', 90)],
		texto: 'Intensidad moderada y sostenida entre el 65 y el 75 % para consumir grasa.' },
	{ nombre: 'Intervalos explosivos', tipo: 'INTERVALOS', nivel: 5, gratuita: false,
		tramos: [...calentar, t(90, 120, 'l', 60), t(90, 70, 'm', 60), ...calma],
		texto: 'Bloques muy cortos al máximo: sprint en llano y arrancada en montaña.' },
	{ nombre: 'Series de potencia', tipo: 'SERIES', nivel: 4, gratuita: false,
		tramos: [...calentar, t(85, 70, 'c', 150), t(70, 85, 'l', 90), ...calma],
		texto: 'Repeticiones en cuesta con recuperación en llano entre cada una.' },
	{ nombre: 'Progresivo de base', tipo: 'PROGRESIVO', nivel: 1, gratuita: false,
		tramos: [t(60, 80, 'l', 120), t(60, 82, 'l', 120), t(65, 85, 'l', 120), t(65, 88, 'l', 120),
			t(70, 90, 'l', 180), t(75, 95, 'l', 180), t(60, 75, 'vc', 120)],
		texto: 'De menos a más: cada tramo un poco más rápido que el anterior.' },
	{ nombre: 'Reto del mes', tipo: 'RETO', nivel: 5, gratuita: true,
		tramos: [...calentar, t(85, 65, 'm', 240), t(90, 115, 'l', 120), ...calma],
		texto: 'El desafío de este mes: una subida dura seguida de un final a tope en llano.' },
	{ nombre: 'Contrarreloj individual', tipo: 'CONTRARRELOJ', nivel: 3, gratuita: false,
		tramos: [...calentar, t(80, 100, 'l', 300), t(85, 105, 'l', 180), ...calma],
		texto: 'Ritmo alto y constante, como en una crono: sin cambios bruscos y sin relajarse.' },
];

const PRODUCTOS = [
	{ skuGoogle: 'sesion_unica', title: 'Sesión única', subtitle: 'Una sesión para descargar', color: [230, 120, 30] },
	{ skuGoogle: 'bono_5', title: 'Bono de 5 sesiones', subtitle: 'Cinco sesiones a elegir', color: [40, 140, 200] },
	{ skuGoogle: 'tarifa_mensual', title: 'Tarifa plana mensual', subtitle: 'Todas las sesiones del mes', color: [60, 170, 80] },
	{ skuGoogle: 'gratuita', title: 'Sesión gratuita', subtitle: 'Sesiones de regalo', color: [150, 150, 150] },
];

// Metros por pedalada según el tipo de tramo y el ritmo cardiaco
const DISTANCIA_BASE = { l: 7, c: 6, vc: 6, m: 5 };

// Días del mes: el de hoy para la primera sesión y el resto repartidos, sin repetir
function diasDelMes(hoy, total, cuantas) {
	const usados = [hoy];
	for (let i = 0; i < cuantas - 1; i++) {
		const objetivo = Math.round(1 + i * (total - 1) / Math.max(1, cuantas - 2));
		for (let d = 0; d < total; d++) {
			const libre = [objetivo - d, objetivo + d].find((x) => x >= 1 && x <= total && !usados.includes(x));
			if (libre) { usados.push(libre); break; }
		}
	}
	return usados;
}

const ahora = new Date();
const anio = ahora.getFullYear(), mes = ahora.getMonth();
const diasMes = new Date(anio, mes + 1, 0).getDate();
const fecha = (dia) => anio * 10000 + (mes + 1) * 100 + dia;

// Crea lo que falte y corrige lo que difiera; clave identifica cada fila
async function sincronizar(clase, filas, clave) {
	const existentes = (await api('GET', `/classes/${clase}?limit=1000`)).results;
	let cambios = 0;
	for (const fila of filas) {
		const e = existentes.find((x) => clave(x) === clave(fila));
		if (!e) {
			await api('POST', `/classes/${clase}`, fila);
			cambios++;
			continue;
		}
		const distinto = Object.fromEntries(Object.entries(fila).filter(([k, v]) => !iguales(v, e[k])));
		if (Object.keys(distinto).length) {
			await api('PUT', `/classes/${clase}/${e.objectId}`, distinto);
			cambios++;
		}
	}
	return cambios;
}

async function main() {
	let cambios = await crearClases();
	const fichero = (nombre, tipo, datos) => subir(nombre, tipo, datos).then((r) => { if (r.nuevo) cambios++; return r.url; });

	// Programación del mes (mes contado desde 0)
	await fichero(`programacion${mes}.png`, 'image/png',
		png(48, 32, (x, y) => y < 8 ? [200, 40, 40] : (x + y) % 8 < 4 ? [250, 250, 250] : [(mes * 20) % 256, 120, 200]));

	// Sesiones con su audio y su demo
	const dias = diasDelMes(ahora.getDate(), diasMes, SESIONES.length);
	const sesiones = [];
	for (const [i, s] of SESIONES.entries()) {
		const n = String(i + 1).padStart(2, '0');
		const tramos = s.tramos.map((x, j) => j === 0 ? { ...x, sesion: s.nombre } : x);
		const minutos = Math.round(s.tramos.reduce((a, x) => a + x.duracion, 0) / 60);
		sesiones.push({
			tipo: s.tipo, fecha: fecha(dias[i]), nivel: s.nivel, gratuita: s.gratuita, tramos,
			html: `<h3>${s.nombre}</h3><p>${s.texto}</p><p>Duración: ${minutos} minutos. Nivel ${s.nivel}.</p>`,
			urlAudioNueva: await fichero(`sesion${n}.wav`, 'audio/wav', wav(2, 300 + 40 * i)),
			urlDemo: await fichero(`demo${n}.wav`, 'audio/wav', wav(1, 500 + 40 * i)),
		});
	}
	cambios += await sincronizar('sesiones', sesiones, (x) => x.tramos && x.tramos[0].sesion);

	// Productos de compra
	const productos = [];
	for (const [i, p] of PRODUCTOS.entries()) {
		const icono = `icono_${p.skuGoogle}.png`;
		const url = await fichero(icono, 'image/png', png(16, 16, () => p.color));
		productos.push({ skuGoogle: p.skuGoogle, productIdentifier: p.skuGoogle, order: i + 1, title: p.title,
			subtitle: p.subtitle, icon: { __type: 'File', name: icono, url } });
	}
	cambios += await sincronizar('_Product', productos, (x) => x.skuGoogle);

	// Distancia por pedalada para cada tipo de tramo y frecuencia 60..90
	const parametros = [];
	for (const [tipo, base] of Object.entries(DISTANCIA_BASE)) {
		for (let f = 60; f <= 90; f += 5) parametros.push({ Tipo: tipo, Frecuencia: f, Distancia: base + Math.floor((f - 60) / 15) });
	}
	cambios += await sincronizar('Parametros', parametros, (x) => `${x.Tipo}/${x.Frecuencia}`);

	// Usuario de demostración
	const donde = encodeURIComponent(JSON.stringify({ username: 'demo@lorrinor.es' }));
	if (!(await api('GET', `/users?where=${donde}`)).results.length) {
		await api('POST', '/users', { username: 'demo@lorrinor.es', email: 'demo@lorrinor.es', password: 'lorrinor' }, true);
		cambios++;
	}

	console.log(cambios ? `Datos de demostración cargados (${cambios} cambios), hoy ${fecha(ahora.getDate())}`
		: `Datos de demostración ya al día para ${fecha(ahora.getDate())}`);
}

main().catch((e) => {
	console.error(e.message);
	process.exit(1);
});
