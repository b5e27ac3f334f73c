/*
 * Reads polygon features from a PostGIS table over JDBC and turns them into runtime lists of
 * Centroid and Neighblink values. connectBase stores one Connection in conn. getCentroids and
 * computeNeighb both query it, and disconnectBase closes it, so calls must come in that order. If
 * connecting fails, conn stays null and both readers return empty lists. Errors are printed to
 * standard output, not thrown.
 */
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import fr.ocelet.runtime.List;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FieldsPostgis {
	Connection conn;
	
	public void connectBase(String baseUrl, String baseName, String login, String passwd){
		try {
			Class.forName("org.postgresql.Driver");			
			String url = "jdbc:postgresql://"+baseUrl+":5432/"+baseName;
			conn = DriverManager.getConnection(url, login, passwd);		
		} catch (ClassNotFoundException e) {
			System.out.println("Could not find the database driver. Maybe the postgresql_xxx_jdbc.jar your are using is outdated .." );
		}catch (SQLException e) {
			System.out.println("Failed to open connection on the database "+baseName+" by user "+login+". Please check all names and password." );
		}
		
	}
	
	/**
	 * Returns the centroids read so far, so an SQL or parse failure can leave the list partial.
	 * Without a connection from connectBase the list is empty.
	 */
	public List<Centroid> getCentroids(String tableName){
		List<Centroid> lc = new List<Centroid>();
		if (conn == null) return lc;
		try (Statement s = conn.createStatement()) {
			// The centroid is returned as hex EWKB text so hexToBytes and WKBReader can rebuild it
			// as a JTS geometry.
			String query ="SELECT gid, st_ashexewkb(centroid(the_geom)) as c FROM "+tableName;
			ResultSet r = s.executeQuery(query);
			WKBReader wkbReader = new WKBReader();
			while(r.next()){
				// The cast assumes every centroid geometry is a Point.
				Point pt = (Point)wkbReader.read(
						WKBReader.hexToBytes(r.getString(2)));
				lc.add(new Centroid(r.getInt(1),pt.getX(),pt.getY()));
			}
		} catch (SQLException e) {
			System.out.println("Failed to read the table "+tableName+" from the database.");
		}catch (ParseException pe) {
			System.out.println("Could not parse the Point WKB value.");
		}
		return lc;
	}
	
	public void disconnectBase(){
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			System.out.println("Failed at closing the database ... Oh well ..");
		}
	}
	
	public List<Neighblink> computeNeighb(String tableName, double distance){
		List<Neighblink> nl = new List<Neighblink>();
		if (conn == null) return nl;
		try (Statement s = conn.createStatement()) {
			// The self-join pairs features closer than distance and measures the overlap of their
			// buffered shapes. Because the filter is symmetric, each pair comes back twice, as
			// (a,b) and (b,a).
			String query ="" +
					"SELECT S1.gid as c1, S2.gid as c2, st_area(st_intersection(st_buffer(S1.the_geom,"+distance+")," +
					"st_buffer(S2.the_geom,"+distance+"))) as inter " +
					"FROM "+tableName+" as S1, "+tableName+" as S2 "+
					"WHERE (S1.gid != S2.gid) AND (distance(S1.the_geom,S2.the_geom) < "+distance+")";
			ResultSet r = s.executeQuery(query);
		
			double max = 0 ;
			while(r.next()){
				double inter = r.getDouble(3);
				if(inter>max) max=inter;
				// Each gid is shifted down by one, so gid 1 becomes index 0.
				nl.add(new Neighblink(r.getInt(1)-1,r.getInt(2)-1,inter));
			}
			
			//Normalize intersections area.
			for (int i = 0; i < nl.size(); i++) {
				Neighblink n = nl.get(i);
				n.coef = n.coef/max;
			}
		} catch (SQLException e) {
			System.out.println("Failed to read the table "+tableName+" from the database.");
		}
		return nl;
	}
	
	public static void main(String[] args) {
		String baseUrl = "localhost";
		String baseName = "ocltdata";
		String tableName="brapan_rgr92";
		double distance=10;
						
		FieldsPostgis fp = new FieldsPostgis();
		fp.connectBase(baseUrl, baseName, "postgres", "<password>");
		List<Centroid> lc = fp.getCentroids(tableName);
		fp.computeNeighb(tableName, distance);
		// Closing here is fine because the centroids are already held in memory.
		fp.disconnectBase();
		
		for (int i = 0; i < lc.size(); i++) {
			Centroid cc = lc.get(i);
			System.out.println(cc.id+": "+cc.x+","+cc.y);
		}
	}

}
