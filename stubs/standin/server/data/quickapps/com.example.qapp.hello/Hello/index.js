module.exports = {
  template: '<div><text>{{title}}</text></div>',
  data: {title: '你好'}
}
