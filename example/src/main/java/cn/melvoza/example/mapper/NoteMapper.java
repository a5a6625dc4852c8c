/*
 * MyBatis mapper for example_note: insert binds id and text by their @Param names, and find
 * returns one row's text, or null when no row matches.
 */
package cn.melvoza.example.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface NoteMapper {
    @Insert("insert into example_note(id, text) values(#{id}, #{text})")
    int insert(@Param("id") String id, @Param("text") String text);

    @Select("select text from example_note where id = #{id}")
    String find(@Param("id") String id);
}
