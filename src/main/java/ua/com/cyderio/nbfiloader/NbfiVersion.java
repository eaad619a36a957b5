/*
 * Holds one version record of strings plus an upload timestamp and a date, set only at
 * construction and read through getters.
 */
package ua.com.cyderio.nbfiloader;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NbfiVersion implements Serializable {
    /**
     * The all-args constructor takes fields in this declaration order, so reordering them changes
     * its parameters.
     */
    private String product;
    private String branch;
    private String version;
    private String url;
    private Timestamp uploaddate;
    private Date date;
    private String md5;
    private String jarmd5;
}
