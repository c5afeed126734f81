module.exports = {
  onCreate: function () {
    console.log('hello app created')
  }
}
