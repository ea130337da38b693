package com.tellario.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;

/**
 * A document that the example and the tests keep in Elasticsearch.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Document(indexName = "notes")
public class Note {

    @Id
    private String id;
    private String text;

}
