const express = require('express');

const router = express.Router();
router.get('/', (req, res) => res.json([]));
router.delete('/:id', (req, res) => res.redirect('/api/users'));
module.exports = router;
