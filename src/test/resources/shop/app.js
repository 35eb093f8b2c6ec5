const express = require('express');
const users = require('./routes/users');

const app = express();
app.use('/api/users', users);
app.get('/health', (req, res) => res.send('ok'));
app.route('/orders').get((req, res) => res.json([])).post((req, res) => res.status(201).end());
app.listen(3000);
