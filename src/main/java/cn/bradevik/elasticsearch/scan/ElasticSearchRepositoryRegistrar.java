/*
 * Runs while Spring processes the importing configuration class's EnablePaodingRoseElasticSearch
 * annotation. It scans the configured base packages, or the importing class's package when none
 * are given, for interfaces assignable to ElasticSearchRepository. For each it builds an
 * ElasticSearchEntityRepositoryDetail, caches it by entity class, and registers a factory bean
 * definition carrying the detail, advice mode and a shared MyBatis XML configuration. The transfer
 * repository is registered first and every other repository depends on it; an auto-proxy creator
 * is registered at the end.
 */
package cn.bradevik.elasticsearch.scan;

import cn.bradevik.elasticsearch.annotation.EnablePaodingRoseElasticSearch;
import cn.bradevik.elasticsearch.exception.InitRepositoryException;
import cn.bradevik.elasticsearch.factory.ElasticSearchRepositoryFactoryBean;
import cn.bradevik.elasticsearch.mybatis.ElasticSearchWithMybatisXmlConfig;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.elasticsearch.transfer.TransferInfoRepository;

import java.beans.Introspector;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.aop.config.AopConfigUtils;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.REPOSITORY_DETAIL_CACHE;

/**
 * 扫描 ElasticSearchRepository 接口, 为每个接口注册 ElasticSearchRepositoryFactoryBean
 */
public class ElasticSearchRepositoryRegistrar implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importingClassMetadata.getAnnotationAttributes(EnablePaodingRoseElasticSearch.class.getName()));
        String[] basePackages = attributes.getStringArray("basePackages");
        // E.g. an importing class com.example.App with no basePackages scans com.example and its
        // subpackages.
        if (basePackages.length == 0) {
            basePackages = new String[]{ClassUtils.getPackageName(importingClassMetadata.getClassName())};
        }
        Object adviceMode = attributes.get("mode");
        // One MyBatis XML configuration is built from mapperLocations and shared by every
        // repository bean.
        ElasticSearchWithMybatisXmlConfig mybatisXmlConfig = new ElasticSearchWithMybatisXmlConfig(attributes.getStringArray("mapperLocations"));

        // 迁移记录的仓储总是第一个注册, 其他仓储依赖它
        Set<Class<?>> repositoryClasses = new LinkedHashSet<>();
        // The LinkedHashSet keeps insertion order and drops duplicates, so a scanned
        // TransferInfoRepository is not registered twice and stays first.
        repositoryClasses.add(TransferInfoRepository.class);
        // The override accepts any interface, which the default candidate check would reject,
        // since repositories are interfaces.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }
        };
        scanner.addIncludeFilter(new AssignableTypeFilter(ElasticSearchRepository.class));
        try {
            for (String basePackage : basePackages) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                    // Candidates are loaded eagerly; a missing class or linkage failure aborts
                    // registration as InitRepositoryException.
                    Class<?> repositoryClass = ClassUtils.forName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                    // 没有指定实体类型的接口不是仓储
                    if (repositoryClass.getTypeParameters().length == 0) {
                        // Interfaces declaring their own type parameters are skipped, so only
                        // interfaces that fix a concrete entity type are registered.
                        repositoryClasses.add(repositoryClass);
                    }
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            throw new InitRepositoryException(e);
        }

        String transferBeanName = beanName(TransferInfoRepository.class);
        for (Class<?> repositoryClass : repositoryClasses) {
            @SuppressWarnings("unchecked")
            ElasticSearchEntityRepositoryDetail detail = new ElasticSearchEntityRepositoryDetail((Class<? extends ElasticSearchRepository<?>>) repositoryClass);
            // Keyed by entity class, so with two repositories for the same entity the later one's
            // detail stays in the cache.
            REPOSITORY_DETAIL_CACHE.put(detail.getEntityClass(), detail);

            RootBeanDefinition beanDefinition = new RootBeanDefinition(ElasticSearchRepositoryFactoryBean.class);
            beanDefinition.getPropertyValues()
                    .add("entityRepositoryDetail", detail)
                    .add("beanFactory", registry)
                    .add("objectType", repositoryClass)
                    .add("adviceMode", adviceMode)
                    .add("elasticSearchWithMybatisXmlConfig", mybatisXmlConfig);
            // Lets Spring know the produced type without instantiating the factory, so injection
            // by the repository interface resolves early.
            beanDefinition.setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, repositoryClass);
            if (!TransferInfoRepository.class.equals(repositoryClass)) {
                // dependsOn makes Spring create the transfer repository before this one.
                beanDefinition.setDependsOn(transferBeanName);
            }
            // Bean names are the decapitalized simple names, e.g. UserRepository becomes
            // userRepository, so interfaces with the same simple name in different packages map to
            // the same name.
            registry.registerBeanDefinition(beanName(repositoryClass), beanDefinition);
        }
        // Registers the auto-proxy creator so advisors that apply to these beans take effect; it
        // does nothing if one is already registered.
        AopConfigUtils.registerAutoProxyCreatorIfNecessary(registry);
    }

    private String beanName(Class<?> repositoryClass) {
        // Introspector leaves names whose first two letters are capitals unchanged, e.g.
        // ESUserRepository stays ESUserRepository.
        return Introspector.decapitalize(repositoryClass.getSimpleName());
    }
}
