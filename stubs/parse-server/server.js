// The app's backend, as a stand-in for the maker's Parse server: a real parse-server on
// loopback, storing in PostgreSQL, files in a local folder, with the cloud code of cloud/main.js
// and the sign-in stand-in of auth/facebook.js. Settings come from the environment (start.sh).
const path = require('path');
const { ParseServer } = require('parse-server');
const FileSystemAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);

ParseServer.startApp({
  appId: process.env.PARSE_APP_ID || 'morningdj',
  clientKey: process.env.PARSE_CLIENT_KEY || 'morningdj-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'morningdj-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI,
  serverURL: `http://127.0.0.1:${port}/parse`,
  publicServerURL: `http://127.0.0.1:${port}/parse`,
  mountPath: '/parse',
  port,
  host: '127.0.0.1',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FileSystemAdapter({ filesSubDirectory: process.env.PARSE_FILES_DIR || 'files' }),
  // The app creates its classes on first save and reads other people's profiles.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  // Cloud code reaches the server over HTTP: this release's in-process routing loses route params.
  directAccess: false,
  auth: { facebook: { module: require('./auth/facebook') } },
  // Parse Analytics: each event the app tracks is kept as an AnalyticsEvent, as the hosted service
  // kept them.
  analyticsAdapter: {
    appOpened: () => Promise.resolve({}),
    trackEvent: (name, body) => new Parse.Object('AnalyticsEvent')
      .save({ name, dimensions: body.dimensions || {} }, { useMasterKey: true }).then(() => ({})),
  },
  logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
}).then(() => console.log(`parse-server listening on 127.0.0.1:${port}`));
