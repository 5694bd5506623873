<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Channels</title></head>
<body>
<!-- Stand-in for the channel site, served by stubs/server/StandInServer.java. -->
<div class="channels">
  <h3 class="channel-category">Local</h3>
  <div class="grid">
    <a href="watch.php?id=bG9jYWwtb25l" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/lanka-one.png" alt="">
      <div class="channel-name">Lanka One</div>
    </a>
    <a href="/watch.php?id=ZXJnLA4ZC1w=" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/island-tv.png" alt="">
      <div class="channel-name">Island TV</div>
    </a>
    <a href="watch.php?id=c2luaGFsYS1ndW4=" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/sinhala-gee.png" alt="">
      <div class="channel-name">Sinhala Gee</div>
    </a>
  </div>
  <h3 class="channel-category">Tamil Entertainment</h3>
  <div class="grid">
    <a href="watch.php?id=dGFtaWwtb25l" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/tamil-one.png" alt="">
      <div class="channel-name">Tamil One</div>
    </a>
    <a href="watch.php?id=dmFzYW50aGFt" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/vasantham.png" alt="">
      <div class="channel-name">Vasantham Plus</div>
    </a>
  </div>
  <h3 class="channel-category">News</h3>
  <div class="grid">
    <a href="watch.php?id=d29ybGQtbmV3cw==" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/world-news.png" alt="">
      <div class="channel-name">World News 24</div>
    </a>
    <a href="watch.php?id=Yml6LWRlc2s=" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/biz-desk.png" alt="">
      <div class="channel-name">Markets &amp; Business</div>
    </a>
  </div>
  <h3 class="channel-category">Hindi Entertainment</h3>
  <div class="grid">
    <a href="watch.php?id=aGluZGktZ29sZA==" class="channel-card" tabindex="0">
      <img src="{BASE}site/logos/hindi-gold.png" alt="">
      <div class="channel-name">Filmy Gold</div>
    </a>
  </div>
</div>
</body>
</html>
