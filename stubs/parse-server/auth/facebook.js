// Stand-in for Facebook's sign-in check (a sign-in service, not rebuilt): the app's Facebook
// stand-in signs in with authData {id, access_token}; this accepts it when both are present and
// the token is the one that stand-in issues for that id ("stub-" + id).
function validateAuthData(authData) {
  if (authData && authData.id && authData.access_token === 'stub-' + authData.id) {
    return Promise.resolve();
  }
  return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
