module.exports = {
  onCreate: function () {
    console.log('bundled app created')
  }
}
