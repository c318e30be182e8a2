// Configuración de parse-server para el servidor local de LorriNor
const { PostgresStorageAdapter } = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter');

// El adaptador de PostgreSQL de parse-server crea los campos Bytes pero no los actualiza ("doesn't support
// update"): se actualizan como los Object, en el mismo jsonb en que se crean (la historia del usuario es Bytes).
class AdaptadorPostgres extends PostgresStorageAdapter {
	updateObjectsByQuery(className, schema, query, update, transactionalSession) {
		const fields = { ...schema.fields };
		for (const campo of Object.keys(update)) {
			if (update[campo] && update[campo].__type === 'Bytes') fields[campo] = { type: 'Object' };
		}
		return super.updateObjectsByQuery(className, { ...schema, fields }, query, update, transactionalSession);
	}
}

module.exports = {
	appId: 'lorrinor',
	clientKey: 'lorrinor-cliente',
	masterKey: 'lorrinor-maestra',
	databaseAdapter: new AdaptadorPostgres({ uri: 'postgres://lorrinor:lorrinor@127.0.0.1:5432/lorrinor' }),
	serverURL: 'http://127.0.0.1:1337/parse',
	publicServerURL: 'http://127.0.0.1:1337/parse',
	host: '127.0.0.1',
	port: 1337,
	mountPath: '/parse',
	filesAdapter: { module: '@parse/fs-files-adapter' },
	preserveFileName: true,
};
