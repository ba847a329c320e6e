-- A few rows for the start (scripts/start.sh loads them into the fresh database): two artists, three released songs in
-- two genres, one album, two plans. scripts/start.sh makes the media files they name (track_images/, tracks/, profile_pictures/).
INSERT INTO Users (userId, username, fullName, bio, profilePicture, verified, hasUploaded, popularity) VALUES
  (1, 'amara', 'Amara Keys', 'Singer and songwriter', 'https://media.example/app_reloaded/profile_pictures/seed_amara.png', 1, 1, 10),
  (2, 'jonte', 'Jonte Waves', 'Producer', 'https://media.example/app_reloaded/profile_pictures/seed_jonte.png', 0, 1, 5);
INSERT INTO Collections (collectionId, collectionName, collectionType, artistId, price, noOfSongs, releaseDate) VALUES
  (1, 'Morning Light', 'album', 1, 2.50, 1, '2024-01-01');
INSERT INTO Music (musicId, ownerId, collectionId, title, album, source, image, duration, previewDuration, likes, listens) VALUES
  (1, 1, NULL, 'Sunrise Road', 'Singles', 'seed_1.mp3', 'seed_1.png', 30, 30, 4, 120),
  (2, 2, NULL, 'City Rain', 'Singles', 'seed_2.mp3', 'seed_2.png', 30, 30, 2, 80),
  (3, 1, 1, 'Morning Light', 'Morning Light', 'seed_3.mp3', 'seed_3.png', 30, 30, 7, 200);
INSERT INTO Genres (genreName, musicId, collectionId) VALUES
  ('Afropop', 1, NULL), ('Afropop', 2, NULL), ('Gospel', 3, NULL), ('Gospel', NULL, 1);
INSERT INTO Plans (planId, planName, price) VALUES
  (1, 'Weekly', 50.00), (2, 'Monthly', 150.00);
