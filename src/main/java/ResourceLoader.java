import java.net.URL;

/** Where the movie being played came from: relative paths that scripts load resolve against it. */
class ResourceLoader {
    static URL baseUrl;
}
