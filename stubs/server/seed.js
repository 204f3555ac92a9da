// Schema and seed data of the cookbook app's stand-in Parse back end, loaded with the master key.
// HomeFragment shows albums (skip day * 5, 5 a day: 160 for day 31) and video cookbooks from
// day * 30 (930 on day 31), 30 a page: 1000 of them give every day two full pages and a short one.
const Parse = require('parse/node');

const port = Number(process.env.PORT || 1337);
const publicUrl = process.env.PUBLIC_URL || `http://localhost:${port}`;
const ALBUMS = 160;
const VIDEO_COOKBOOKS = 1000;
const OTHER_COOKBOOKS = 40;
const SUBJECTS = [
  'Home cooking', 'Soup', 'Noodles', 'Dessert', 'Breakfast', 'Salad',
  'Baking', 'Seafood', 'Hot pot', 'Vegetarian', 'Snack', 'Drink',
];

Parse.initialize('cookbook', undefined, process.env.MASTER_KEY || 'cookbook-master-key');
Parse.serverURL = `http://localhost:${port}/parse`;
const master = { useMasterKey: true };

async function seed() {
  const review = new Parse.Schema('Review');
  await review.get().catch(() => review.addString('content').addString('contact').save());

  // Counted without the master key (with it, an unfiltered count on PostgreSQL is an estimate);
  // a class not made yet is refused, and counts as empty.
  const counts = await Promise.all(['Album', 'Subject', 'Cookbook']
    .map((name) => new Parse.Query(name).count().catch(() => 0)));
  if (counts.join() === [ALBUMS, SUBJECTS.length, VIDEO_COOKBOOKS + OTHER_COOKBOOKS].join()) {
    console.log('seed data already loaded');
    return;
  }
  for (const name of ['Cookbook', 'Album', 'Subject']) {
    await new Parse.Schema(name).purge().catch(() => {});
  }

  const subjects = SUBJECTS.map((name, i) => new Parse.Object('Subject', {
    name, weight: SUBJECTS.length - i, iconUrl: `${publicUrl}/img/subject.png`,
  }));
  const albums = [];
  for (let i = 1; i <= ALBUMS; i++) {
    albums.push(new Parse.Object('Album', { name: `Album ${i}`, coverUrl: `${publicUrl}/img/album.png` }));
  }
  await Parse.Object.saveAll(subjects.concat(albums), master);

  const cookbooks = [];
  for (let i = 0; i < VIDEO_COOKBOOKS + OTHER_COOKBOOKS; i++) {
    const subject = subjects[i % subjects.length];
    cookbooks.push(new Parse.Object('Cookbook', {
      name: `${subject.get('name')} ${i + 1}`,
      coverUrl: `${publicUrl}/img/cookbook.png`,
      hasVideo: i < VIDEO_COOKBOOKS,
      album: albums[i % albums.length],
      subject,
    }));
  }
  await Parse.Object.saveAll(cookbooks, master);
  console.log(`seeded ${subjects.length} subjects, ${albums.length} albums, ${cookbooks.length} cookbooks`);
}

seed().catch((e) => {
  console.error(e);
  process.exit(1);
});
