package cn.bradevik.test;

import cn.bradevik.test.app.BookRepository;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class StartupSmokeTest {

    @Test
    void contextGivesTheRepositoryBean() {
        assertNotNull(EsTestSupport.app(BookRepository.class));
    }
}
