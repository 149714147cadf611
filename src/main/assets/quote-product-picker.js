// Quote page product picker: the page's [data-quote-picker-open] buttons open the product
// catalogue, where the products to add are picked.
(function () {
  document.addEventListener('click', function (event) {
    var button = event.target.closest('[data-quote-picker-open]');
    if (!button) return;
    event.preventDefault();
    location.href = '/urunler';
  });
})();
