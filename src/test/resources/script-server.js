// A small language server for the tests: initialize (with executeCommand for "sum" unless started
// with "none"), workspace/executeCommand (shows a message, answers the sum of the arguments),
// custom/echo, shutdown and exit. It says on stderr that it started.
const withCommands = process.argv[2] !== 'none';
let input = Buffer.alloc(0);
process.stderr.write('script server started\n');
const send = (message) => {
  const body = Buffer.from(JSON.stringify({ jsonrpc: '2.0', ...message }));
  process.stdout.write(Buffer.concat([Buffer.from(`Content-Length: ${body.length}\r\n\r\n`), body]));
};
const handle = ({ id, method, params }) => {
  switch (method) {
    case 'initialize':
      return send({ id, result: { capabilities: withCommands ? { executeCommandProvider: { commands: ['sum'] } } : {}, serverInfo: { name: 'script', version: '1' } } });
    case 'workspace/executeCommand':
      send({ method: 'window/showMessage', params: { type: 3, message: `executed ${params.command}` } });
      return send({ id, result: { total: (params.arguments || []).reduce((a, b) => a + b, 0) } });
    case 'custom/echo':
    case 'shutdown':
      return send({ id, result: params ?? null });
    case 'exit':
      return process.exit(0);
    default:
      if (id !== undefined) send({ id, error: { code: -32601, message: `no ${method}` } });
  }
};
process.stdin.on('data', (chunk) => {
  input = Buffer.concat([input, chunk]);
  for (let end; (end = input.indexOf('\r\n\r\n')) >= 0;) {
    const length = Number(/Content-Length: *(\d+)/i.exec(input.subarray(0, end).toString())[1]);
    if (input.length < end + 4 + length) return;
    handle(JSON.parse(input.subarray(end + 4, end + 4 + length).toString()));
    input = input.subarray(end + 4 + length);
  }
});
