const axios = require('axios');
function request(url, options) {}
function log(message) {}

fetch("http://localhost:3000/api/users/" + id);
axios.post("/api/users", body);
fetch("/api/orders", {method: "PUT"});
$.ajax({url: "/api/orders", type: "POST"});
const api = axios.create({baseURL: "https://shop.example.com/api"});
api.get("users");
const other = makeClient();
other.get("users");
axios.defaults.baseURL = "/api/v1";
new Request("/api/orders");
request("/api/status");
log("/api/status");
get("users");
fetch(build("/x"));

html`<a href="/api/users">Users</a><img src="https://cdn.example.com/logo.png"><a href="#top">top</a>`;
const markup = '<a href="/api/users">Users</a>';

new WebSocket("ws://localhost:3000/chat");
new WebSocket("ws://localhost:3000/rooms/" + room);
new WebSocket(address);
