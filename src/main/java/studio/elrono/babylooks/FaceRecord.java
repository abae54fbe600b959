/*
 * Holds one library entry in memory: the encoded picture bytes, gender and date text, set once in
 * the constructor and only read afterwards.
 */
package studio.elrono.babylooks;

/**
 * 宝宝库中的一条照片记录
 */

public class FaceRecord {
    private byte[] picture;
    private String gender;
    private String date;

    public FaceRecord(byte[] picture, String gender, String date) {
        this.picture = picture;
        this.gender = gender;
        this.date = date;
    }

    public byte[] getPicture() {
        return picture;
    }

    public String getGender() {
        return gender;
    }

    public String getDate() {
        return date;
    }
}
