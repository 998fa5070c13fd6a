// Stand-in for the core's bootstrap (the real core is not part of this repository): it sends any
// uncaught error to stderr, which startNode appends to node-out.log, exits with code 1, and loads
// the ES module named by its first argument.
const { pathToFileURL } = require('node:url');

const fail = (e) => {
  console.error((e && e.stack) || e);
  process.exit(1);
};
process.on('uncaughtException', fail);
import(pathToFileURL(process.argv[2]).href).catch(fail);
