// Stand-in for Amazon DynamoDB: dynalite, in memory, on localhost:4567.
// Usage: node stubs/dynamodb.js FILE...
// Each FILE is a JSON object from table name to a list of items in DynamoDB's JSON form.
// Creates each table (hash key "_key", type S), puts its items, then prints one ready line.
const fs = require('fs')
const dynalite = require('dynalite')

const port = 4567
const endpoint = 'http://localhost:' + port + '/'

async function call (op, body) {
  const res = await fetch(endpoint, {
    method: 'POST',
    headers: {
      'Content-Type': 'application/x-amz-json-1.0',
      'X-Amz-Target': 'DynamoDB_20120810.' + op,
      'X-Amz-Date': '20260101T000000Z',
      Authorization: 'AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/dynamodb/aws4_request, SignedHeaders=host;x-amz-date, Signature=0'
    },
    body: JSON.stringify(body)
  })
  const json = await res.json()
  if (!res.ok) throw new Error(op + ': ' + JSON.stringify(json))
  return json
}

async function load (tables) {
  for (const name of Object.keys(tables)) {
    await call('CreateTable', {
      TableName: name,
      AttributeDefinitions: [ { AttributeName: '_key', AttributeType: 'S' } ],
      KeySchema: [ { AttributeName: '_key', KeyType: 'HASH' } ],
      ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 }
    })
    while ((await call('DescribeTable', { TableName: name })).Table.TableStatus !== 'ACTIVE')
      await new Promise(resolve => setTimeout(resolve, 10))
    for (const item of tables[name])
      await call('PutItem', { TableName: name, Item: item })
  }
}

const server = dynalite({ createTableMs: 0 })
server.listen(port, 'localhost', async () => {
  try {
    for (const file of process.argv.slice(2))
      await load(JSON.parse(fs.readFileSync(file, 'utf8')))
  } catch (e) {
    console.error(e.message)
    process.exit(1)
  }
  console.log('DynamoDB stand-in ready on ' + endpoint)
})
