package app.ui;

/**
 * The screen a GameDownloader reports to; CatalogActivity is the only one.
 */
public interface ActivityHost {
}
