-- Database of the app's back end: every table and column the app's SQL and row reads use (MariaDB).
-- Loaded by stubs/server/start.sh; ids are numbers, dates are DATETIME ('yyyy-MM-dd HH:mm:ss').

CREATE TABLE Users (
  userId INT AUTO_INCREMENT PRIMARY KEY,
  id INT AS (userId) VIRTUAL,
  username VARCHAR(100) NOT NULL DEFAULT '',
  fullName VARCHAR(255) NOT NULL DEFAULT '',
  email VARCHAR(255) NOT NULL DEFAULT '',
  phoneNumber VARCHAR(50) NOT NULL DEFAULT '',
  password VARCHAR(255) NOT NULL DEFAULT '',
  bio TEXT NOT NULL DEFAULT '',
  thankYouMessage TEXT NOT NULL DEFAULT '',
  profilePicture VARCHAR(500) NOT NULL DEFAULT '',
  profilePictureTiny VARCHAR(500) NOT NULL DEFAULT '',
  firebaseToken VARCHAR(500) NOT NULL DEFAULT '',
  userType INT NOT NULL DEFAULT 0,
  verified INT NOT NULL DEFAULT 0,
  hasUploaded INT NOT NULL DEFAULT 0,
  popularity INT NOT NULL DEFAULT 0,
  publicPlaylist INT NOT NULL DEFAULT 1,
  balance DECIMAL(12,2) NOT NULL DEFAULT 0,
  boughtSongs TEXT NOT NULL DEFAULT '',
  hasActiveSubscription INT NOT NULL DEFAULT 0
);

CREATE TABLE Collections (
  collectionId INT AUTO_INCREMENT PRIMARY KEY,
  collectionName VARCHAR(255) NOT NULL DEFAULT '',
  collectionType VARCHAR(50) NOT NULL DEFAULT '',
  artistId INT,
  price DECIMAL(12,2) NOT NULL DEFAULT 0,
  forStream INT NOT NULL DEFAULT 1,
  noOfSongs INT NOT NULL DEFAULT 0,
  releaseDate DATETIME NULL
);

CREATE TABLE Music (
  musicId INT AUTO_INCREMENT PRIMARY KEY,
  ownerId INT,
  collectionId INT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  album VARCHAR(255) NOT NULL DEFAULT '',
  genre VARCHAR(255) NOT NULL DEFAULT '',
  source VARCHAR(255) NOT NULL DEFAULT '',
  preview VARCHAR(255) NOT NULL DEFAULT '',
  image VARCHAR(255) NOT NULL DEFAULT '',
  lyrics TEXT NOT NULL DEFAULT '',
  details TEXT NOT NULL DEFAULT '',
  bpm INT NOT NULL DEFAULT 0,
  duration INT NOT NULL DEFAULT 0,
  previewDuration INT NOT NULL DEFAULT 0,
  instrumentalDuration INT NOT NULL DEFAULT 0,
  acapellaDuration INT NOT NULL DEFAULT 0,
  likes INT NOT NULL DEFAULT 0,
  dislikes INT NOT NULL DEFAULT 0,
  likedUsers TEXT NOT NULL DEFAULT '',
  dislikedUsers TEXT NOT NULL DEFAULT '',
  listens INT NOT NULL DEFAULT 0,
  buys INT NOT NULL DEFAULT 0,
  commentsCount INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  flagReason TEXT NOT NULL DEFAULT ''
);

CREATE TABLE Genres (
  genreId INT AUTO_INCREMENT PRIMARY KEY,
  genreName VARCHAR(100) NOT NULL DEFAULT '',
  musicId INT NULL,
  collectionId INT NULL
);

CREATE TABLE PlayLists (
  id INT AUTO_INCREMENT PRIMARY KEY,
  userId INT,
  musicId INT NULL,
  collectionId INT NULL
);

CREATE TABLE Subscribers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  subscribee INT,
  subscriber INT,
  UNIQUE KEY (subscribee, subscriber)
);

CREATE TABLE Prereleases (
  preorderId INT AUTO_INCREMENT PRIMARY KEY,
  userId INT,
  projectName VARCHAR(255) NOT NULL DEFAULT '',
  image VARCHAR(255) NOT NULL DEFAULT '',
  image2 VARCHAR(255) NOT NULL DEFAULT '',
  image3 VARCHAR(255) NOT NULL DEFAULT '',
  price DECIMAL(12,2) NOT NULL DEFAULT 0,
  releaseDate DATETIME NULL,
  uploaded INT NOT NULL DEFAULT 0
);

CREATE TABLE Preorders (
  preorderId INT AUTO_INCREMENT PRIMARY KEY,
  userId INT,
  prereleaseId INT,
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE Streams (
  id INT AUTO_INCREMENT PRIMARY KEY,
  musicId INT,
  userId INT,
  secondsOfStreaming INT NOT NULL DEFAULT 0,
  weekOfYear INT NOT NULL DEFAULT 0,
  theYear INT NOT NULL DEFAULT 0,
  streamDate DATE
);

CREATE TABLE Payments (
  id INT AUTO_INCREMENT PRIMARY KEY,
  payerId INT,
  receiverId INT NULL,
  collectionId INT NULL,
  amount DECIMAL(12,2) NOT NULL DEFAULT 0,
  paymentType INT NOT NULL DEFAULT 0,
  fullName VARCHAR(255) NOT NULL DEFAULT '',
  message TEXT NOT NULL DEFAULT '',
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE Plans (
  planId INT AUTO_INCREMENT PRIMARY KEY,
  planName VARCHAR(100) NOT NULL DEFAULT '',
  price DECIMAL(12,2) NOT NULL DEFAULT 0
);

CREATE TABLE Videos (
  videoId INT AUTO_INCREMENT PRIMARY KEY,
  userId INT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  description TEXT NOT NULL DEFAULT '',
  occupation VARCHAR(255) NOT NULL DEFAULT '',
  thumbnail VARCHAR(255) NOT NULL DEFAULT '',
  source VARCHAR(255) NOT NULL DEFAULT '',
  views INT NOT NULL DEFAULT 0,
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE Reports (
  id INT AUTO_INCREMENT PRIMARY KEY,
  musicId INT,
  reporter INT,
  receiverId INT NULL,
  message TEXT NOT NULL DEFAULT '',
  seen INT NOT NULL DEFAULT 0,
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE Comments (
  id INT AUTO_INCREMENT PRIMARY KEY,
  userId INT,
  musicId INT,
  message TEXT NOT NULL DEFAULT '',
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE PlaylistComments (
  id INT AUTO_INCREMENT PRIMARY KEY,
  senderId INT,
  receiverId INT,
  message TEXT NOT NULL DEFAULT '',
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE Notifications (
  id INT AUTO_INCREMENT PRIMARY KEY,
  senderId INT NULL,
  receiverId INT,
  musicId INT NULL,
  notificationType INT NOT NULL DEFAULT 0,
  message TEXT NOT NULL DEFAULT '',
  seen INT NOT NULL DEFAULT 0,
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE ApplicationData (
  id INT AUTO_INCREMENT PRIMARY KEY,
  versionCode INT NOT NULL DEFAULT 0,
  versionName VARCHAR(50) NOT NULL DEFAULT '',
  crucialVersionCode INT NOT NULL DEFAULT 0,
  shouldNotifyVersionCode INT NOT NULL DEFAULT 0,
  maintenanceMode INT NOT NULL DEFAULT 0
);
INSERT INTO ApplicationData (versionCode, versionName) VALUES (1, '1.0');

CREATE TABLE AlbumQRCodes (
  albumQRCodeId INT AUTO_INCREMENT PRIMARY KEY,
  collectionId INT,
  generatedCode VARCHAR(64) NOT NULL UNIQUE,
  itemNumber INT NOT NULL DEFAULT 0,
  isFree INT NOT NULL DEFAULT 0,
  codeScanned INT NOT NULL DEFAULT 0
);

CREATE TABLE Distributions (
  id INT AUTO_INCREMENT PRIMARY KEY,
  weekOfYear INT NOT NULL,
  theYear INT NOT NULL,
  totalMoneyPaid DECIMAL(12,2) NOT NULL DEFAULT 0,
  artistDistributions DECIMAL(12,2) NOT NULL DEFAULT 0,
  artistsPaid INT NOT NULL DEFAULT 0
);

-- Push messages sent to fcm.googleapis.com/fcm/send, recorded by the stand-in server instead of delivered.
CREATE TABLE PushSends (
  id INT AUTO_INCREMENT PRIMARY KEY,
  registrationIds TEXT NOT NULL,
  payload TEXT NOT NULL,
  createdAt DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);
