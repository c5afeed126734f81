module.exports = {
  template: '<div><image src="/logo.png"></image><text>{{greeting}}</text></div>',
  data: {}
}
