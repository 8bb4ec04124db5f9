// Scrolls the article to the anchor the table of contents chose ("top" is the title).
function scrollTo(anchor) {
  var target = document.getElementById(anchor.replace(/^#/, ''));
  if (target) target.scrollIntoView(true);
}
