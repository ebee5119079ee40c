/*
 * Holds one radio station's dial text, name, stream address, genre and image as plain strings; the
 * XML parser and the database readers fill it through setters, and the list and database writer
 * read it back through getters.
 */
package app.station;

public class Station
{
  private String dial;
  private String name;
  private String streaming;
  private String genre;
  private String image;
  
  
  /**
   * Every field starts as an empty string rather than null, so the getters return "" for any
   * attribute the source never set.
   */
  public Station()
  {
	this.dial = "";
    this.name = "";
    this.streaming = "";
    this.genre = "";
    this.image="";
  }

  public String getDial() {
	return dial;
  }
  public String getGenre() {
		return genre;
  }
  public String getImage() {
		return image;
}

  public String getName() {
	return name;
  }

  public String getStreaming() {
	return streaming;
  }

  public void setDial(String dial) {
	this.dial = dial;
  }

  public void setGenre(String genre) {
		this.genre = genre;
  }
  
  public void setImage(String image) {
		this.image = image;
  }

  public void setName(String name) {
	this.name = name;
  }

  public void setStreaming(String streaming) {
	this.streaming = streaming;
  }
   
  
  public String toString() {
	return "Stations [dial=" + dial + ", name=" + name + ", streaming="
			+ streaming + "]";
  }

public void setActive(int act) {
}
public void setId(long d) {
}
}
