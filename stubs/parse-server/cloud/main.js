// Cloud code of the stand-in backend, written from the app's callers: the functions it calls
// (addFollower, addWake) and the counts it reads but never writes.
const master = { useMasterKey: true };

async function relationshipOf(follower, followedId) {
  const followed = await new Parse.Query(Parse.User).get(followedId, master);
  const row = await new Parse.Query('UserRelationShip')
    .equalTo('user1', follower).equalTo('user2', followed).first(master);
  if (!row) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no relationship with ' + followedId);
  return { followed, row };
}

// The signed-in user follows objectId: the row joins the followed user's "follower" relation.
Parse.Cloud.define('addFollower', async (req) => {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  const { followed, row } = await relationshipOf(req.user, req.params.objectId);
  followed.relation('follower').add(row);
  await followed.save(null, master);
  return 'follower added';
});

// objectId's post woke the signed-in user: the row joins that user's "wake" relation and
// both wake counts go up.
Parse.Cloud.define('addWake', async (req) => {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
  const { followed, row } = await relationshipOf(req.user, req.params.objectId);
  row.increment('wakeCount');
  await row.save(null, master);
  followed.relation('wake').add(row);
  followed.increment('wakeCount');
  await followed.save(null, master);
  return 'wake added';
});

// Writes the count on a new reference to the object: changing the trigger's own nested object
// would send it back whole in the save's response, over the client's copy.
async function countInto(target, field, query) {
  const fresh = Parse.Object.extend(target.className).createWithoutData(target.id);
  fresh.set(field, await query.count(master));
  await fresh.save(null, master);
}

// A follow is active at status 3: each side's count is the number of its active rows.
Parse.Cloud.afterSave('UserRelationShip', async (req) => {
  const row = req.object;
  const active = () => new Parse.Query('UserRelationShip').equalTo('status', 3);
  await countInto(row.get('user1'), 'followingCount', active().equalTo('user1', row.get('user1')));
  await countInto(row.get('user2'), 'followerCount', active().equalTo('user2', row.get('user2')));
});

function keepMediaCount(className, field) {
  const recount = async (req) => {
    const media = req.object.get('media');
    if (media) await countInto(media, field, new Parse.Query(className).equalTo('media', media));
  };
  Parse.Cloud.afterSave(className, recount);
  Parse.Cloud.afterDelete(className, recount);
}
keepMediaCount('MediaLike', 'likeCount');
keepMediaCount('MediaComment', 'commentCount');
