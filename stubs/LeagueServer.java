// Stand-in for the league server's upload.php: keeps each upload in league.txt, refuses one twice.

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class LeagueServer {
	public static void main( final String[] args ) throws IOException {
		final HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", args.length > 0 ? Integer.parseInt( args[0] ) : 8080 ), 0 );
		server.createContext( "/files/league/upload.php", exchange -> {
			final String form = new String( exchange.getRequestBody().readAllBytes() );
			final Map<String, String> upload = LeagueServer.parse( form );
			final Path kept = Path.of( "league.txt" );
			String answer = upload.get( "mission" ) + ": " + upload.get( "char" ) + " with "
					+ Long.parseLong( upload.get( "damage" ) ) * 1000 / Long.parseLong( upload.get( "time" ) ) + " DPS saved!";
			if ( Files.exists( kept ) && Files.readAllLines( kept ).stream().map( LeagueServer::parse ).map( LeagueServer::key ).anyMatch( LeagueServer.key( upload )::equals ) ) {
				answer = "Error: " + upload.get( "char" ) + " has already uploaded this combat";
			} else {
				Files.write( kept, ( form + "\n" ).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND );
			}
			final byte[] body = answer.getBytes();
			exchange.sendResponseHeaders( 200, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		System.out.println( "Listening" );
	}

	private static Map<String, String> parse( final String form ) {
		final Map<String, String> fields = new HashMap<>();
		for ( final String field : form.split( "&" ) ) {
			final String[] pair = field.split( "=", 2 );
			fields.put( pair[0], URLDecoder.decode( pair[1], StandardCharsets.UTF_8 ) );
		}
		return fields;
	}

	private static String key( final Map<String, String> upload ) {
		return upload.get( "char" ) + "\n" + upload.get( "mission" ) + "\n" + upload.get( "start" );
	}
}
